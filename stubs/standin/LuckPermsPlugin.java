// Stand-in for the LuckPerms plug-in: on enable it registers a LuckPerms with LuckPermsProvider, as LuckPerms
// registers itself, that answers permission checks from the online player's permissions.
package standin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;

import net.luckperms.api.LuckPerms;
import net.luckperms.api.LuckPermsProvider;
import net.luckperms.api.cacheddata.CachedDataManager;
import net.luckperms.api.cacheddata.CachedPermissionData;
import net.luckperms.api.model.user.User;
import net.luckperms.api.model.user.UserManager;
import net.luckperms.api.util.Tristate;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class LuckPermsPlugin extends JavaPlugin {

    @Override
    public void onEnable() {
        UserManager users = Fake.of(UserManager.class, Map.of("getUser", (method, args) -> user((UUID) args[0])));
        LuckPerms luckPerms = Fake.of(LuckPerms.class, Map.of("getUserManager", (method, args) -> users));
        try {
            Method register = LuckPermsProvider.class.getDeclaredMethod("register", LuckPerms.class);
            register.setAccessible(true);
            register.invoke(null, luckPerms);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static User user(UUID uniqueId) {
        Player player = Bukkit.getOnlinePlayers().stream().filter(online -> online.getUniqueId().equals(uniqueId)).findFirst().orElse(null);
        if (player == null) {
            return null;
        }
        // Answers only TRUE or FALSE from the player's op status and permission set; LuckPerms
        // returns UNDEFINED for a permission that no node sets.
        CachedPermissionData permissions = Fake.of(CachedPermissionData.class,
                Map.of("checkPermission", (method, args) -> Tristate.of(player.hasPermission((String) args[0]))));
        CachedDataManager data = Fake.of(CachedDataManager.class, Map.of("getPermissionData", (method, args) -> permissions));
        return Fake.of(User.class, Map.of("getCachedData", (method, args) -> data));
    }
}
