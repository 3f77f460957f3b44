// A stand-in for a host part (Android's media session service), not the app's code: see the class comment.
package com.obvizo.seedworld.stubs;

import android.media.session.*;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSessionManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.*;
import java.util.*;

/**
 * Stands in for Android's media session service (system_server), which Robolectric lacks. Each MediaSession
 * gets an in-process record: a framework MediaController built from the session's token reads the session's
 * metadata, playback state, extras..., gets its change, event and destroy callbacks, and its TransportControls
 * reach the session's callback; both are posted to the receiver's handler (the main looper by default), as on
 * a device. Registered for every Robolectric run by src/test/resources/robolectric.properties.
 */
@Implements(MediaSessionManager.class)
public class ShadowMediaSessionService extends ShadowMediaSessionManager {

    /** MediaController runs its real code, which talks to the record, not ShadowMediaController's canned values. */
    @Implements(MediaController.class)
    public static class RealMediaController {}

    @Implementation
    protected ISession createSession(MediaSession.CallbackStub session, String tag, Bundle info) {
        List<ISessionControllerCallback> controllers = new ArrayList<>();
        Map<String, Object> values = new HashMap<>();  // "Metadata" -> last setMetadata(...) value, ...
        values.put("PackageName", RuntimeEnvironment.getApplication().getPackageName());
        values.put("SessionInfo", info);
        Binder binder = new Binder();
        ISessionController controller = proxy(ISessionController.class, (p, m, a) -> {  // the token's binder
            String name = m.getName();
            if (name.equals("asBinder")) return binder;
            if (name.equals("registerCallback")) controllers.add((ISessionControllerCallback) a[1]);
            else if (name.equals("unregisterCallback")) controllers.remove(a[0]);
            else if (name.startsWith("get")) return values.get(name.substring(3));
            else {  // a transport control: seekTo(pkg, t) -> session callback onSeekTo(pkg, pid, uid, t), ...
                List<Object> args = new ArrayList<>(Arrays.asList(a));
                args.addAll(1, List.of(Process.myPid(), Process.myUid()));
                String s = name.replaceFirst("^send", "").replace("QueueItem", "Track");
                // A transport control whose renamed method has no session-callback method with the
                // same number of arguments is dropped without error, whereas Android's session
                // service passes every control on to the session.
                call(ISessionCallback.class, session, "on" + Character.toUpperCase(s.charAt(0)) + s.substring(1), args);
            }
            return null;
        });
        binder.attachInterface(controller, ISessionController.Stub.DESCRIPTOR);
        return proxy(ISession.class, (p, m, a) -> {  // the session's own binder: keep each value, tell each controller
            String name = m.getName();
            if (name.equals("getController")) return controller;
            // So a controller's getQueue reads null here, whereas on a device it returns the queue
            // the session set.
            if (name.equals("getBinderForSetQueue")) return new Binder();  // the queue is not kept
            boolean set = name.startsWith("set");
            if (set) values.put(name.substring(3), name.equals("setFlags") ? (long) (int) a[0] : a[0]);
            String event = set ? "on" + name.substring(3) + "Changed"  // setMetadata(m, ...) -> onMetadataChanged(m)
                    : name.equals("sendEvent") ? "onEvent" : name.equals("destroySession") ? "onSessionDestroyed" : "";
            for (ISessionControllerCallback c : new ArrayList<>(controllers)) {
                call(ISessionControllerCallback.class, c, event, Arrays.asList(a).subList(0, set ? 1 : a.length));
            }
            return null;
        });
    }

    /** An in-process binder interface served by handler; a null result means the return type's default. */
    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (m.getName().equals("equals")) return p == a[0];
            if (m.getDeclaringClass() == Object.class) return m.invoke(handler, a);  // hashCode, toString
            Object result = handler.invoke(p, m, a == null ? new Object[0] : a);
            return result != null ? result : ReflectionHelpers.defaultValueForType(m.getReturnType().getName());
        }));
    }

    /** Calls type's method of that name that takes exactly these arguments, if there is one. */
    private static void call(Class<?> type, Object target, String name, List<Object> args) throws Exception {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.size()) m.invoke(target, args.toArray());
        }
    }
}
