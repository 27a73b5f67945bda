/*
 * Routes calls made on a dynamic proxy. Method names registered through addCallback are forwarded
 * to the script side via NativeProxy.nativeProxyCallback, tagged with the proxy's key from
 * NativeProxy.keyMap, and return null. Any other method is invoked reflectively on this handler. A
 * name must be registered before the proxy is called for that call to be forwarded.
 */
package com.misatec.nativeproxy;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;

class NativeInvocationHandler implements InvocationHandler {
	
	private HashMap<String, String[]> callbackPrototypeArray = new HashMap<String, String[]>();

	private HashSet<String> callbackArray = new HashSet<String>();
	
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		// Registered callbacks are forwarded to the script side; anything else runs on this handler
		if (callbackArray.contains(method.getName())) {
			String[] prototypes = callbackPrototypeArray.get(method.getName());
			// A callback added without a signature is forwarded with the literal params string
			// "null".
			String jsParams = (prototypes == null ? "null" : NativeProxy.buildJSArray(prototypes, args));
			String key = NativeProxy.keyMap.get(proxy);
			if (NativeProxy.isDebugMode) System.out.println("NativeInvocationHandler.invoke: navigator.nativeproxy.callCalbackFunction(\"" + key + "\",\"" + method.getName() + "\"," + jsParams + ");");
			NativeProxy.nativeProxyCallback.nativeProxyExec(key, method.getName(), jsParams);
			return null;
		}
		else return method.invoke(this, args);
		}
	
	public boolean equals(Object o) {
		return (Proxy.isProxyClass(o.getClass()) ? super.equals(Proxy.getInvocationHandler(o)) : false);
	}
	
	public void addCallback(String functionName, String[] functionSignature) {
		callbackArray.add(functionName);
		if (functionSignature != null) callbackPrototypeArray.put(functionName, functionSignature);
	}
}
