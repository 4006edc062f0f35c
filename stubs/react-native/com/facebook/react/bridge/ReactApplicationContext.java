/*
 * React Native stand-in: the app's context, its native modules and its JS modules. The JS side (the
 * start, or a test) calls a module's @ReactMethod by name through callMethod, as the bridge would
 * from JavaScript, and hears each emitted event through its JsListener.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ContextWrapper {

    /** What the JS side hears: every JS module call, such as RCTDeviceEventEmitter.emit(name, data). */
    public interface JsListener {
        void onEvent(String name, Object data);
    }

    private final List<NativeModule> nativeModules = new ArrayList<>();
    private volatile JsListener jsListener;

    public ReactApplicationContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsModule) {
        return (T) Proxy.newProxyInstance(jsModule.getClassLoader(), new Class<?>[] {jsModule},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        JsListener listener = jsListener;
                        if (listener != null && args != null && args.length == 2) {
                            listener.onEvent((String) args[0], args[1]);
                        }
                        return null;
                    }
                });
    }

    public void setJsListener(JsListener listener) {
        jsListener = listener;
    }

    public void addNativeModules(List<NativeModule> modules) {
        nativeModules.addAll(modules);
    }

    /**
     * Calls the @ReactMethod methodName of the module named moduleName with the JS arguments, given
     * as text and converted to int where the method takes an int, and gives what its Promise got.
     */
    public Object callMethod(String moduleName, String methodName, List<String> args) throws Exception {
        for (NativeModule module : nativeModules) {
            if (!module.getName().equals(moduleName)) {
                continue;
            }
            for (Method method : module.getClass().getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (method.getName().equals(methodName) && method.isAnnotationPresent(ReactMethod.class)
                        && types.length == args.size() + 1) {
                    Object[] values = new Object[types.length];
                    for (int i = 0; i < args.size(); i++) {
                        values[i] = types[i] == int.class ? Integer.valueOf(args.get(i)) : args.get(i);
                    }
                    final Object[] resolved = new Object[1];
                    values[args.size()] = new Promise() {
                        @Override
                        public void resolve(Object value) {
                            resolved[0] = value;
                        }
                    };
                    method.invoke(module, values);
                    return resolved[0];
                }
            }
            throw new NoSuchMethodException(moduleName + "." + methodName + " with " + args.size() + " arguments");
        }
        throw new IllegalArgumentException("no native module " + moduleName);
    }
}
