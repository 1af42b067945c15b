// Builds in-memory stand-ins for outside interfaces (JDA, LuckPerms): each call is answered by the method's name,
// default methods run as their interface writes them, and any other call fails loudly.
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;

public final class Fake {

    public interface Answer {
        Object answer(Method method, Object[] args) throws Exception;
    }

    private Fake() {
    }

    public static <T> T of(Class<T> type, Map<String, Answer> answers) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Answer answer = answers.get(method.getName());
            if (answer != null) {
                return answer.answer(method, args == null ? new Object[0] : args);
            }
            return fallback(type, proxy, method, args);
        }));
    }

    static Object fallback(Class<?> type, Object proxy, Method method, Object[] args) throws Throwable {
        if (method.isDefault()) {
            return InvocationHandler.invokeDefault(proxy, method, args);
        }
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return type.getSimpleName();
            default:
                throw new UnsupportedOperationException("The stand-in does not answer " + type.getSimpleName() + "." + method.getName());
        }
    }
}
