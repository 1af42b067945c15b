// Stand-in for Discord (it can't be reached from here): JDA's own interfaces filled in memory for one guild that the
// caller describes (text channels, members, boosters, bots, roles). It keeps every message, embed, button, direct
// message, role change and interaction reply, and builds the events Discord sends for the project's listeners.
package standin;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.dv8tion.jda.api.JDA;
import net.dv8tion.jda.api.entities.Guild;
import net.dv8tion.jda.api.entities.ISnowflake;
import net.dv8tion.jda.api.entities.Member;
import net.dv8tion.jda.api.entities.Message;
import net.dv8tion.jda.api.entities.MessageChannel;
import net.dv8tion.jda.api.entities.MessageEmbed;
import net.dv8tion.jda.api.entities.PrivateChannel;
import net.dv8tion.jda.api.entities.Role;
import net.dv8tion.jda.api.entities.TextChannel;
import net.dv8tion.jda.api.entities.User;
import net.dv8tion.jda.api.events.interaction.command.SlashCommandInteractionEvent;
import net.dv8tion.jda.api.events.interaction.component.ButtonInteractionEvent;
import net.dv8tion.jda.api.events.message.MessageReceivedEvent;
import net.dv8tion.jda.api.exceptions.ErrorResponseException;
import net.dv8tion.jda.api.interactions.InteractionHook;
import net.dv8tion.jda.api.interactions.commands.OptionMapping;
import net.dv8tion.jda.api.interactions.commands.OptionType;
import net.dv8tion.jda.api.interactions.commands.SlashCommandInteraction;
import net.dv8tion.jda.api.interactions.components.ActionRow;
import net.dv8tion.jda.api.interactions.components.buttons.Button;
import net.dv8tion.jda.api.interactions.components.buttons.ButtonInteraction;
import net.dv8tion.jda.api.requests.ErrorResponse;
import net.dv8tion.jda.api.requests.Response;
import net.dv8tion.jda.api.utils.data.DataObject;

public class Discord {

    // A message or an interaction reply as it was sent: its text, embeds, buttons and the other options set on it.
    public static class Sent {
        public String text;
        public final List<MessageEmbed> embeds = new ArrayList<>();
        public final List<Button> buttons = new ArrayList<>();
        public final Map<String, Object> options = new HashMap<>();
    }

    public final JDA jda;
    public final Set<String> boosters = new HashSet<>();
    public final Set<String> bots = new HashSet<>();
    // Messages by channel id; direct messages by the id of the user they went to.
    public final Map<String, List<Sent>> messages = new HashMap<>();
    public final Map<String, Set<String>> memberRoles = new HashMap<>();
    public final List<Sent> replies = new ArrayList<>();
    private final Map<String, TextChannel> channels = new HashMap<>();
    // Members by id: a member removed here has left the guild.
    public final Map<String, Member> members = new HashMap<>();
    private final Map<String, Role> roles = new HashMap<>();
    private final Guild guild;

    public Discord(String guildId) {
        guild = Fake.of(Guild.class, Map.of(
                "getRoleById", (method, args) -> roles.get(String.valueOf(args[0])),
                "retrieveMemberById", (method, args) -> action(method, new Sent(), () -> retrieveMember(String.valueOf(args[0]))),
                "addRoleToMember", (method, args) -> action(method, new Sent(), () -> changeRole(args, true)),
                "removeRoleFromMember", (method, args) -> action(method, new Sent(), () -> changeRole(args, false))));
        // getGuildById knows only the id given to the constructor and gives null for any other.
        jda = Fake.of(JDA.class, Map.of(
                "getGuildById", (method, args) -> guildId.equals(String.valueOf(args[0])) ? guild : null,
                "getTextChannelById", (method, args) -> channels.get(String.valueOf(args[0])),
                "getUserById", (method, args) -> members.containsKey(String.valueOf(args[0])) ? members.get(String.valueOf(args[0])).getUser() : null,
                "shutdown", (method, args) -> null));
    }

    public void channel(String id, String name) {
        channels.put(id, channel(TextChannel.class, id, name));
    }

    public void role(String id, String name) {
        roles.put(id, Fake.of(Role.class, Map.of("getId", (method, args) -> id, "getName", (method, args) -> name)));
    }

    public void member(String id, String name) {
        PrivateChannel directMessages = channel(PrivateChannel.class, id, name);
        User user = Fake.of(User.class, Map.of(
                "getId", (method, args) -> id,
                "getName", (method, args) -> name,
                "isBot", (method, args) -> bots.contains(id),
                "openPrivateChannel", (method, args) -> action(method, new Sent(), () -> directMessages)));
        // A booster's getTimeBoosted is the moment of the call, not the fixed date Discord
        // reports.
        members.put(id, Fake.of(Member.class, Map.of(
                "getId", (method, args) -> id,
                "getUser", (method, args) -> user,
                "getTimeBoosted", (method, args) -> boosters.contains(id) ? OffsetDateTime.now() : null)));
    }

    // A member as Discord hands one out: one who is not in the guild is an Unknown Member error.
    private Member retrieveMember(String id) {
        if (!members.containsKey(id)) {
            throw ErrorResponseException.create(ErrorResponse.UNKNOWN_MEMBER, new Response(null, 404, "Not Found", -1, Set.of()));
        }
        return members.get(id);
    }

    public MessageReceivedEvent message(String channelId, String authorId, String text) {
        // Every message built here has id 0, whereas Discord gives each message its own id.
        return new MessageReceivedEvent(jda, 0, Fake.of(Message.class, Map.of(
                "getIdLong", (method, args) -> 0L,
                "getChannel", (method, args) -> channels.get(channelId),
                "getAuthor", (method, args) -> members.get(authorId).getUser(),
                "getContentRaw", (method, args) -> text)));
    }

    /**
     * getChannel gives null for a button press here, whereas Discord sends the channel the button
     * was pressed in.
     */
    public ButtonInteractionEvent button(String userId, long messageId, String componentId) {
        return new ButtonInteractionEvent(jda, 0, interaction(ButtonInteraction.class, null, userId, Map.of(
                "getComponentId", (method, args) -> componentId,
                "getMessageIdLong", (method, args) -> messageId)));
    }

    // A slash command with its string options given as name, value pairs.
    public SlashCommandInteractionEvent slash(String channelId, String userId, String name, String... options) {
        List<OptionMapping> mappings = new ArrayList<>();
        for (int i = 0; i < options.length; i += 2) {
            // Every option is typed STRING, whatever the command declares.
            DataObject option = DataObject.empty().put("name", options[i]).put("type", OptionType.STRING.getKey()).put("value", options[i + 1]);
            try {
                // made through reflection so that JDA's trove collections are not needed to compile
                mappings.add((OptionMapping) OptionMapping.class.getConstructors()[0].newInstance(option, null, null, null));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return new SlashCommandInteractionEvent(jda, 0, interaction(SlashCommandInteraction.class, channelId, userId, Map.of(
                "getName", (method, args) -> name,
                "getOptions", (method, args) -> mappings)));
    }

    private <T> T interaction(Class<T> type, String channelId, String userId, Map<String, Fake.Answer> answers) {
        // deleteOriginal is the only hook call answered, and any other throws
        // UnsupportedOperationException.
        InteractionHook hook = Fake.of(InteractionHook.class, Map.of("deleteOriginal", (method, args) -> action(method, new Sent(), () -> null)));
        Map<String, Fake.Answer> all = new HashMap<>(answers);
        all.put("getChannel", (method, args) -> channels.get(channelId));
        all.put("getUser", (method, args) -> members.get(userId).getUser());
        all.put("getMember", (method, args) -> members.get(userId));
        all.put("deferReply", (method, args) -> {
            Sent reply = new Sent();
            return action(method, reply, () -> {
                replies.add(reply);
                return hook;
            });
        });
        return Fake.of(type, all);
    }

    private <T extends MessageChannel> T channel(Class<T> type, String id, String name) {
        return Fake.of(type, Map.of(
                "getId", (method, args) -> id,
                "getName", (method, args) -> name,
                "sendMessage", (method, args) -> {
                    Sent sent = new Sent();
                    sent.text = args[0].toString();
                    return action(method, sent, () -> post(id, sent));
                },
                "sendMessageEmbeds", (method, args) -> {
                    Sent sent = new Sent();
                    sent.embeds.add((MessageEmbed) args[0]);
                    sent.embeds.addAll(Arrays.asList((MessageEmbed[]) args[1]));
                    return action(method, sent, () -> post(id, sent));
                }));
    }

    /**
     * The queue callback of a sent message receives null here, not the Message that Discord
     * returns.
     */
    private Object post(String channelId, Sent sent) {
        messages.computeIfAbsent(channelId, key -> new ArrayList<>()).add(sent);
        return null;
    }

    /**
     * Any member id and role are accepted, with none of the membership, role or hierarchy checks
     * Discord makes.
     */
    private Object changeRole(Object[] args, boolean add) {
        Set<String> held = memberRoles.computeIfAbsent(((ISnowflake) args[0]).getId(), key -> new HashSet<>());
        String roleId = ((ISnowflake) args[1]).getId();
        if (add) {
            held.add(roleId);
        } else {
            held.remove(roleId);
        }
        return null;
    }

    // A rest action: the calls that set it up are kept on its record, and queue or complete run it and hand on its value.
    @SuppressWarnings("unchecked")
    private Object action(Method method, Sent sent, Supplier<Object> run) {
        Class<?> type = method.getReturnType();
        // queue runs the action at once on the calling thread and calls back there, whereas JDA
        // sends it and calls back later from another thread.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, call, args) -> {
            String name = call.getName();
            if (name.startsWith("queue") || name.startsWith("complete")) {
                // An exception from run, such as Unknown Member, is thrown out of queue itself and
                // never reaches a failure callback, unlike JDA.
                Object value = run.get();
                if (args != null && args.length > 0 && args[0] instanceof Consumer) {
                    ((Consumer<Object>) args[0]).accept(value);
                }
                return name.startsWith("complete") ? value : null;
            }
            if (call.isDefault() || !call.getReturnType().isInstance(proxy)) {
                return Fake.fallback(type, proxy, call, args);
            }
            switch (name) {
                case "addEmbeds" -> sent.embeds.addAll((Collection<MessageEmbed>) args[0]);
                case "setActionRows", "addActionRows" -> Arrays.stream((ActionRow[]) args[0]).forEach(row -> sent.buttons.addAll(row.getButtons()));
                default -> sent.options.put(name, args[0]);
            }
            return proxy;
        });
    }
}
