/*
 * Lets a JavaScript side drive Java objects by reflection through string messages: handleJSMessage
 * parses a JSON array naming an action, an async key and arguments, and performAction dispatches
 * it to helpers that create objects, read or write fields, or call methods. Java objects are not
 * serialized; retain stores each one in objectMap under a generated key such as "k3" and returns
 * that key, later messages name the object by it, and release drops every entry once its count
 * reaches zero. Arguments arrive as parallel lists of type names and string values that
 * decodeParams turns into Class objects and values, and results go back as strings built by
 * buildJSObject and buildJSArray. Interface proxies, broadcast receivers and activity-result
 * handlers report later events through the static nativeProxyCallback, which must be set before
 * those actions or any async message run.
 */
package com.misatec.nativeproxy;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;

public class NativeProxy {

  /**
   * Host hook for async replies, the activity lookup and activity-result registration; it is null
   * until setNativeProxyCallback runs, and each action that uses it dereferences it directly.
   */
  public static INativeProxyCallback nativeProxyCallback;
  /**
   * When true, most steps print trace lines; the setDebugMode action changes it at run time.
   */
  public static boolean isDebugMode = false;

  // Objects are keyed by identity, so two objects that compare equal keep keys of their own.
  private static IdentityHashMap<Object, NativeInvocationHandler> callbackMap = new IdentityHashMap<Object, NativeInvocationHandler>();
  /**
   * Maps each key issued by retain to its object; message arguments that are keys are resolved
   * back to Java objects through this map.
   */
  private static HashMap<String, Object> objectMap = new HashMap<String, Object>();
  /**
   * Reverse of objectMap, by identity, so retaining an instance again returns its existing key
   * instead of a new one.
   */
  public static IdentityHashMap<Object, String> keyMap = new IdentityHashMap<Object, String>();
  /**
   * Outstanding retains per instance; an object is present in objectMap, keyMap and
   * referenceCountMap together, and release removes it from all of them at once.
   */
  private static IdentityHashMap<Object, Integer> referenceCountMap = new IdentityHashMap<Object, Integer>();

  /**
   * Only grows, so a released key is never issued again while the process runs.
   */
  private static int keyCount = 0;

  /**
   * Only retain calls this, and retain is synchronized, so increments do not interleave; after two
   * new objects have been retained, the next key is "k3".
   */
  private static String newKey() {
    keyCount++;
    return "k" + keyCount;
  }

  /**
   * Prints the contents of the callback, reference-count and object maps between marker lines and
   * replies with the largest of the three sizes as text; with 2 callbacks, 5 counted objects and 5
   * keyed objects it returns "5".
   */
  private static String dumpMemory() {
    int nbOfObjects = 0;

    System.out.println("--- begin memory ---");

    System.out.println("--- callbacks ---");
    int size = callbackMap.size();
    if (size > nbOfObjects) nbOfObjects = size;
    Set<Object> objects = callbackMap.keySet();
    Iterator<Object> iterator = objects.iterator();
    while (iterator.hasNext()) {
      Object object = iterator.next();
      System.out.println(object);
    }

    System.out.println("--- reference count ---");
    size = referenceCountMap.size();
    if (size > nbOfObjects) nbOfObjects = size;
    iterator = referenceCountMap.keySet().iterator();
    while (iterator.hasNext()) {
      Object object = iterator.next();
      System.out.println(object);
    }

    System.out.println("--- objects ---");
    size = objectMap.size();
    if (size > nbOfObjects) nbOfObjects = size;
    Collection<Object> values = objectMap.values();
    iterator = values.iterator();
    while (iterator.hasNext()) {
      Object object = iterator.next();
      System.out.println(object);
    }

    System.out.println("--- end memory ---");

    return "" + nbOfObjects;
  }

  /**
   * Increments the reference count of obj, registering it on its first retain.
   * @return the key corresponding to this object in the objectMap.
   */
  public static synchronized String retain(Object obj) {
    // Identity lookup: an object equal to, but distinct from, a registered one counts as new and
    // gets its own key.
    Integer referenceCount = referenceCountMap.get(obj);
    String key;

    if (referenceCount == null) {
      // init reference count to 1
      if (isDebugMode)
        System.out.println("NativeProxy.retain: init reference count to 1 for " + obj);
      // First retain: a fresh key is recorded in both directions so lookups by key and by instance
      // agree.
      key = newKey();
      referenceCount = new Integer(1);

      objectMap.put(key, obj);
      keyMap.put(obj, key);

    } else {
      // increment reference count
      referenceCount = new Integer(referenceCount.intValue() + 1);
      if (isDebugMode)
        System.out.println("NativeProxy.retain: set reference count to " + referenceCount + " for " + obj);
      // Already registered: the key from the first retain is reused, so the JS side sees one
      // handle per instance.
      key = keyMap.get(obj);
    }
    // Stored in both branches; three retains of one object leave its count at 3 and its key
    // unchanged.
    referenceCountMap.put(obj, referenceCount);

    return key;
  }

  /**
   * Decrements the reference count of obj, forgetting it when the count reaches zero.
   */
  public static synchronized void release(Object obj) {
    Integer referenceCount = referenceCountMap.get(obj);

    // An object with no recorded count is only reported, and only in debug mode; nothing is thrown
    // and no map changes.
    if (referenceCount == null) {
      // impossible to release
      if (isDebugMode)
        System.err.println("NativeProxy.release called on obj " + obj + " without any reference");
    } else if (referenceCount.intValue() == 1) {
      // release
      if (isDebugMode)
        System.out.println("NativeProxy.release: reference count is 0 for " + obj);

      // Count was 1, so this is the last release; the key is read before the maps are cleared, and
      // the object leaves all four maps, including any proxy handler that newObject placed in
      // callbackMap.
      String key = keyMap.get(obj);

      objectMap.remove(key);
      keyMap.remove(obj);
      callbackMap.remove(obj);
      referenceCountMap.remove(obj);
    } else {
      // decrement reference count
      Integer newReferenceCount = new Integer(referenceCount.intValue() - 1);
      if (isDebugMode)
        System.out.println("NativeProxy.release: reference count is now " + newReferenceCount + " for " + obj);
      referenceCountMap.put(obj, newReferenceCount);
    }

  }

  /**
   * Must be called before any message that replies asynchronously, asks for the activity, or
   * creates receivers or activity-result handlers.
   */
  public static void setNativeProxyCallback(INativeProxyCallback iproxy) {
    nativeProxyCallback = iproxy;
  }

  /**
   * Index 0 holds the action and 1 the async key, so every branch reads its own arguments from
   * index 2 on. An unknown action leaves the reply null. Optional type and value lists go through
   * getJSONArrayOrNull, so a JSON null or an absent slot becomes a null Java array, which
   * invokeMethod and newObject treat as no arguments.
   */
  private static String performAction(String action, JSONArray array) {
    String response = null;

    try {
      if (action.equals("newObject")) {
        response = newObject(array.getString(2), JSONArrayToStringArray(getJSONArrayOrNull(array, 3)),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)));
      } else if (action.equals("retain")) {
        // retain and release act on the object a key names and reply null; no new key is produced.
        retain(objectMap.get(array.getString(2)));
      } else if (action.equals("release")) {
        release(objectMap.get(array.getString(2)));
      } else if (action.equals("getFieldValue")) {
        response = getFieldValue(array.getString(2), array.getString(3), array.getString(4));
      } else if (action.equals("setFieldValue")) {
        setFieldValue(array.getString(2), array.getString(3), array.getString(4), array.getString(5));
      } else if (action.equals("getStaticFieldValue")) {
        response = getStaticFieldValue(array.getString(2), array.getString(3), array.getString(4));
      } else if (action.equals("setStaticFieldValue")) {
        setStaticFieldValue(array.getString(2), array.getString(3), array.getString(4), array.getString(5));
      } else if (action.equals("toJSString")) {
        response = toJSString(array.getString(2));
      } else if (action.equals("toJSArray")) {
        response = toJSArray(array.getString(2), array.getString(3));
      } else if (action.equals("callVoidMethod")) {
        callVoidMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callObjectMethod")) {
        response = callObjectMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callNumberMethod")) {
        response = callNumberMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callBooleanMethod")) {
        response = callBooleanMethod(array.getString(2), array.getString(3), JSONArrayToStringArray(getJSONArrayOrNull(array, 4)),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callArrayMethod")) {
        response = callArrayMethod(array.getString(2), array.getString(3), JSONArrayToStringArray(getJSONArrayOrNull(array, 4)),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 5)), array.getString(6));
      } else if (action.equals("callStaticVoidMethod")) {
        callStaticVoidMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callStaticObjectMethod")) {
        response = callStaticObjectMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callStaticNumberMethod")) {
        response = callStaticNumberMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callStaticBooleanMethod")) {
        response = callStaticBooleanMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("callStaticArrayMethod")) {
        response = callStaticArrayMethod(array.getString(2), array.getString(3),
            JSONArrayToStringArray(getJSONArrayOrNull(array, 4)), JSONArrayToStringArray(getJSONArrayOrNull(array, 5)));
      } else if (action.equals("newBroadcastReceiver")) {
        // The reply is the key of the new receiver, not the async key passed in.
        response = newBroadcastReceiver(array.getString(2));
      } else if (action.equals("setFunction")) {
        // Finds the handler that newObject created when it proxied an interface, via the proxy's
        // key, and hands it the name at index 3 and the optional list at index 4.
        Object o = objectMap.get(array.getString(2));
        NativeInvocationHandler nih = callbackMap.get(o);
        nih.addCallback(array.getString(3), JSONArrayToStringArray(getJSONArrayOrNull(array, 4)));
      } else if (action.equals("registerFunctionForActivityResult")) {
        // The request code is read as an int, so index 2 must be numeric or numeric text.
        registerFunctionForActivityResult(array.getInt(2), array.getString(3));
      } else if (action.equals("unregisterFunctionForActivityResult")) {
        unregisterFunctionForActivityResult(array.getInt(2));
      } else if (action.equals("getActivity")) {
        // The activity is retained like any other result, so the reply is its key.
        response = retain(nativeProxyCallback.nativeProxyGetActivity());
      } else if (action.equals("setDebugMode")) {
        isDebugMode = array.getBoolean(2);
      } else if (action.equals("dumpMemory")) {
        response = dumpMemory();
      } else if (action.equals("print")) {
        // Prints the object a key names, or null for an unknown key.
        System.out.println("print: " + objectMap.get(array.getString(2)));
      }
    } catch (Exception e) {
      // Every failure is caught here, so callers never see an exception; only an exception thrown
      // inside the invoked Java code, which reflection wraps in InvocationTargetException,
      // produces a reply, shaped as ::opexception::<class name>:::<message>. Any other failure,
      // such as a bad class name or an absent method, leaves the reply null.
      e.printStackTrace();

      if (e instanceof InvocationTargetException) {
        InvocationTargetException ite = (InvocationTargetException) e;
        Throwable t = ite.getCause();
        if (t != null) {
          response = "::opexception::" + t.getClass().getName() + ":::" + t.getMessage();
        }
      }
    }

    return response;
  }

  /**
   * Registers with the host a handler for requestCode; when a result arrives it retains the
   * Intent, if any, and sends key with a params string through nativeProxyAsyncReturn.
   */
  private static void registerFunctionForActivityResult(final int requestCode, final String key) {
    if (isDebugMode)
      System.out.println("registerFunctionForActivityResult requestCode=" + requestCode + " key=" + key);

    nativeProxyCallback.registerHandlerForActivityResult(requestCode, new IActivityResultHandler() {
      @Override
      public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        String intentCode;

        // Retaining the intent lets the JS side read it by key; it stays registered until the JS
        // side releases it.
        if (data != null)
          intentCode = "'" + NativeProxy.retain(data) + "'";
        else
          intentCode = "null";

          // resultCode is reduced to 1 for RESULT_OK and 0 for any other code; with request code
          // 7, RESULT_OK and an intent retained as k12 this builds [7,1,'k12'].
          String params = "[" + requestCode + "," + (resultCode == Activity.RESULT_OK ? 1 : 0) + "," + intentCode + "]";

          nativeProxyCallback.nativeProxyAsyncReturn(key, params);
      }
    });
  }

  /**
   * Removal is delegated to the host; this class keeps no record of registered request codes.
   */
  private static void unregisterFunctionForActivityResult(int requestCode) {
    if (isDebugMode)
      System.out.println("unregisterFunctionForActivityResult requestCode=" + requestCode);

    nativeProxyCallback.unregisterHandlerForActivityResult(requestCode);
  }

  /**
   * Builds a receiver that reports each broadcast through nativeProxyAsyncReturn under key,
   * retaining the context and intent and sending e.g. ['k4','k5'], with null in place of a missing
   * one. The receiver itself is retained and its key returned; this method does not register it
   * with any context.
   */
  private static String newBroadcastReceiver(final String key) {
    BroadcastReceiver br = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String contextCode;
        // Every delivery retains its context and intent again, so a context delivered repeatedly
        // gains one count per broadcast until the JS side releases it.
        if (context != null)
          contextCode = "'" + NativeProxy.retain(context) + "'";
        else
          contextCode = "null";
        String intentCode;
        if (intent != null)
          intentCode = "'" + NativeProxy.retain(intent) + "'";
        else
          intentCode = "null";

          String params = "[" + contextCode + "," + intentCode + "]";

          nativeProxyCallback.nativeProxyAsyncReturn(key, params);
      }
    };

    // The receiver keeps a count of 1 until the JS side releases its key.
    return retain(br);
  }

  // array = ["API", "async_key", "param1", "param2", ...]

  public static String handleJSMessage(String message) {
    // An empty async key runs the action on the calling thread and returns its reply; any other
    // key returns null at once and later delivers the reply through nativeProxyAsyncReturn under
    // that key.
    if (isDebugMode)
      System.out.println("NativeProxy.handleJSMessage " + message);
    String response = null;

    try {
      // Parsing happens on the caller's thread even for async messages, so malformed JSON never
      // starts a thread.
      final JSONArray array = new JSONArray(message);
      final String action = array.getString(0);
      final String asyncKey = array.getString(1);

      // Example: ["callNumberMethod","","k1","size",null,null] replies directly with the size as
      // text, while the same message with "a5" in the second slot replies later under a5.
      if (asyncKey.length() == 0) {
        response = performAction(action, array);
      } else {
        // Each async message runs on a new thread of its own, so async actions can overlap one
        // another and the calling thread; retain and release are synchronized methods, so their
        // map updates do not interleave.
        Thread thread = new Thread() {
          public void run() {
            String response = performAction(action, array);
            // A null reply, as from a void call or a failure, is delivered too.
            nativeProxyCallback.nativeProxyAsyncReturn(asyncKey, response);
          }
        };
        thread.start();
      }

    } catch (Exception e) {
      // Malformed JSON or a missing action or key slot is printed and gives a null reply.
      e.printStackTrace();
    }

    if (isDebugMode)
      System.out.println("NativeProxy.handleJSMessage: response=" + response);

    return response;
  }

  /**
   * isNull is also true for an index past the end, so trailing optional lists may be left out of
   * the message.
   */
  private static JSONArray getJSONArrayOrNull(JSONArray array, int index) throws Exception {
    JSONArray jsonArray = null;

    if (!array.isNull(index)) {
      jsonArray = array.getJSONArray(index);
    }

    return jsonArray;
  }

  /**
   * Each element goes through getString, so numbers become their text, e.g. [1,2] gives {"1","2"};
   * a null input gives a null result, which callers treat as no arguments.
   */
  private static String[] JSONArrayToStringArray(JSONArray jsonArray) throws Exception {
    String[] array;

    if (jsonArray == null)
      array = null;
    else {
      array = new String[jsonArray.length()];
      for (int i = 0; i < array.length; i++)
        array[i] = jsonArray.getString(i);
    }

    return array;
  }

  /**
   * Fills both output arrays in place, slot by slot: for each type name it stores the Class used
   * for the reflective lookup and the value converted from its string, so params and both outputs
   * must be at least as long as paramsType. Primitive names parse the text, e.g. ("int","42")
   * gives int.class and 42. Array names accept a JSON array literal or, if that does not parse,
   * the key of an array retained earlier. Any other name is loaded as a class, and its value is
   * the object at that key or else the raw string.
   */
  private static void decodeParams(String[] paramsType, String[] params, Class[] paramsTypeAsClass, Object[] paramsAsObject)
      throws Exception {
    for (int i = 0; i < paramsType.length; i++) {
      String paramType = paramsType[i];

      if (paramType.equals("int")) {
        paramsTypeAsClass[i] = int.class;
        paramsAsObject[i] = new Integer(params[i]);
      } else if (paramType.equals("char")) {
        paramsTypeAsClass[i] = char.class;
        // Only the first character is kept; an empty string throws.
        paramsAsObject[i] = new Character(params[i].charAt(0));
      } else if (paramType.equals("byte")) {
        paramsTypeAsClass[i] = byte.class;
        paramsAsObject[i] = new Byte(params[i]);
      } else if (paramType.equals("short")) {
        paramsTypeAsClass[i] = short.class;
        paramsAsObject[i] = new Short(params[i]);
      } else if (paramType.equals("long")) {
        paramsTypeAsClass[i] = long.class;
        paramsAsObject[i] = new Long(params[i]);
      } else if (paramType.equals("float")) {
        paramsTypeAsClass[i] = float.class;
        paramsAsObject[i] = new Float(params[i]);
      } else if (paramType.equals("double")) {
        paramsTypeAsClass[i] = double.class;
        paramsAsObject[i] = new Double(params[i]);
      } else if (paramType.equals("boolean")) {
        paramsTypeAsClass[i] = boolean.class;
        // new Boolean(String) is true only for "true" in any letter case; any other text, such as
        // "1", gives false.
        paramsAsObject[i] = new Boolean(params[i]);
      } else if (paramType.equals("int[]")) {
        paramsTypeAsClass[i] = int[].class;
        int[] arrayParams;
        try {
          // A literal like [1,2,3] builds a fresh array; text that is not JSON is taken as the key
          // of an array retained earlier, and if neither works the parse error propagates.
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new int[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = array.getInt(j);
        } catch (JSONException e) {
          arrayParams = (int[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("char[]")) {
        paramsTypeAsClass[i] = char[].class;
        char[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new char[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = array.getString(j).charAt(0);
        } catch (JSONException e) {
          arrayParams = (char[]) objectMap.get(params[i]);
          // char[] adds a third fallback: plain text that is neither JSON nor a key becomes its
          // characters, so "abc" gives {'a','b','c'}.
          if (arrayParams == null)
            arrayParams = params[i].toCharArray();
        }

        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("byte[]")) {
        paramsTypeAsClass[i] = byte[].class;
        byte[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new byte[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = (byte) array.getInt(j);
        } catch (JSONException e) {
          arrayParams = (byte[]) objectMap.get(params[i]);
          // Likewise plain text becomes its bytes in the platform default charset.
          if (arrayParams == null)
            arrayParams = params[i].getBytes();
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("short[]")) {
        paramsTypeAsClass[i] = short[].class;
        short[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new short[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = (short) array.getInt(j);
        } catch (JSONException e) {
          arrayParams = (short[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("long[]")) {
        paramsTypeAsClass[i] = long[].class;
        long[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new long[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = array.getLong(j);
        } catch (JSONException e) {
          arrayParams = (long[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("float[]")) {
        paramsTypeAsClass[i] = float[].class;
        float[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new float[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = (float) array.getDouble(j);
        } catch (JSONException e) {
          arrayParams = (float[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("double[]")) {
        paramsTypeAsClass[i] = double[].class;
        double[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new double[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = array.getDouble(j);
        } catch (JSONException e) {
          arrayParams = (double[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else if (paramType.equals("boolean[]")) {
        paramsTypeAsClass[i] = boolean[].class;
        boolean[] arrayParams;
        try {
          JSONArray array = new JSONArray(params[i]);
          arrayParams = new boolean[array.length()];
          for (int j = 0; j < arrayParams.length; j++)
            arrayParams[j] = array.getBoolean(j);
        } catch (JSONException e) {
          arrayParams = (boolean[]) objectMap.get(params[i]);
          if (arrayParams == null)
            throw e;
        }
        paramsAsObject[i] = arrayParams;
      } else {
        String className = paramsType[i];
        // Object array names are rewritten to the binary form Class.forName expects, e.g.
        // java.lang.String[] becomes [Ljava.lang.String;.
        if (className.endsWith("[]"))
          className = "[L" + className.substring(0, className.length() - 2) + ";";

        paramsTypeAsClass[i] = Class.forName(className);
        if (paramsTypeAsClass[i].isArray()) {
          Object arrayParams;
          try {
            // Each element is first tried as a key and otherwise used as its own text;
            // ["k2","hello"] for java.lang.String[] gives the object at k2, if any, then "hello".
            JSONArray array = new JSONArray(params[i]);
            arrayParams = Array.newInstance(paramsTypeAsClass[i].getComponentType(), array.length());
            for (int j = 0; j < array.length(); j++) {
              Object value = objectMap.get(array.getString(j));
              if (value == null)
                Array.set(arrayParams, j, array.getString(j));
              else
                Array.set(arrayParams, j, value);
            }
          } catch (JSONException e) {
            arrayParams = objectMap.get(params[i]);
            if (arrayParams == null)
              throw e;
          }

          paramsAsObject[i] = arrayParams;

        } else {
          // A scalar object argument is looked up as a key first, so a string that matches a live
          // key, such as "k1", arrives as that object rather than as text.
          paramsAsObject[i] = objectMap.get(params[i]);
          if (paramsAsObject[i] == null) {
            paramsAsObject[i] = params[i];
          }
        }
      }
    }
  }

  /**
   * Looks the method up on clazz, or on the instance's runtime class when clazz is null, with the
   * exact parameter classes from decodeParams; getMethod finds only public methods and does no
   * widening, so the sent type names must match the declaration, e.g. int, not long. A null
   * paramsType means a no-argument method. Exceptions from the target come back as
   * InvocationTargetException, which performAction turns into an ::opexception:: reply.
   */
  private static Object invokeMethod(Object instance, Class clazz, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (clazz == null)
      clazz = instance.getClass();

    Class[] paramsTypeAsClass = null;
    Object[] paramsAsObject = null;

    if (paramsType != null) {
      paramsTypeAsClass = new Class[paramsType.length];
      paramsAsObject = new Object[paramsType.length];
      decodeParams(paramsType, params, paramsTypeAsClass, paramsAsObject);
    }

    Method m = clazz.getMethod(functionName, paramsTypeAsClass);
    Object o = m.invoke(instance, paramsAsObject);

    return o;
  }

  /**
   * Replies with the retained String itself rather than a key; an unknown key gives null, and a
   * non-String object makes the cast throw, which performAction turns into a null reply.
   */
  private static String toJSString(String object) {
    return (String) objectMap.get(object);
  }

  /**
   * Serializes an array retained earlier, converting every element as the given element type; type
   * int with an int[] {1,2} gives [1,2], and an unknown key gives null.
   */
  private static String toJSArray(String key, String type) {
    String value;

    Object instance = objectMap.get(key);

    if (instance != null)
      value = buildJSArray(type, instance);
    else
      value = null;

    return value;
  }

  /**
   * Reads a public field, inherited ones included, from the object at the key and converts it by
   * the type name; object values come back as newly retained keys without quotes.
   */
  private static String getFieldValue(String object, String fieldName, String type) throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.getFieldValue object=" + object + " fieldName=" + fieldName + " type=" + type);

    Object instance = objectMap.get(object);

    Field f = instance.getClass().getField(fieldName);
    Object fieldValue = f.get(instance);

    return buildJSObject(type, fieldValue, false);
  }

  /**
   * Same as getFieldValue, but reads a public static field of the named class, so no key is
   * needed.
   */
  private static String getStaticFieldValue(String className, String fieldName, String type) throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.getStaticFieldValue className=" + className + " fieldName=" + fieldName + " type=" + type);

    Class clazz = Class.forName(className);
    Field f = clazz.getField(fieldName);
    Object fieldValue = f.get(null);

    return buildJSObject(type, fieldValue, false);
  }

  /**
   * Decodes the one value through decodeParams with one-slot arrays, so fields accept the same
   * type names and value forms as method arguments; the field itself is found by name only, and
   * the decoded class is not used for the lookup.
   */
  private static void setFieldValue(String object, String fieldName, String type, String value) throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.setFieldValue object=" + object + " fieldName=" + fieldName + " type=" + type
          + " value=" + value);

    Object instance = objectMap.get(object);

    Field f = instance.getClass().getField(fieldName);
    String[] typeArray = new String[] { type };
    String[] valueArray = new String[] { value };
    Class[] classArray = new Class[1];
    Object[] objectArray = new Object[1];
    decodeParams(typeArray, valueArray, classArray, objectArray);
    f.set(instance, objectArray[0]);
  }

  private static void setStaticFieldValue(String className, String fieldName, String type, String value) throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.setStaticFieldValue className=" + className + " fieldName=" + fieldName + " type=" + type
          + " value=" + value);

    Class clazz = Class.forName(className);
    Field f = clazz.getField(fieldName);
    String[] typeArray = new String[] { type };
    String[] valueArray = new String[] { value };
    Class[] classArray = new Class[1];
    Object[] objectArray = new Object[1];
    decodeParams(typeArray, valueArray, classArray, objectArray);
    f.set(null, objectArray[0]);
  }

  /**
   * An interface name produces a dynamic proxy whose calls go to a new NativeInvocationHandler,
   * kept in callbackMap so setFunction can reach it through the proxy's key. A class is built
   * through the public constructor matching the decoded parameter types, or the no-argument one
   * when paramsType is null. Either way the new object is retained and its key returned.
   */
  private static String newObject(String className, String[] paramsType, String[] params) throws Exception {
    Object o;
    String value;

    if (isDebugMode)
      System.out.println("NativeProxy.newObject className=" + className);

    Class c = Class.forName(className);

    if (c.isInterface()) {
      NativeInvocationHandler nih = new NativeInvocationHandler();
      ClassLoader cl = c.getClassLoader();
      Class[] classArray = new Class[1];
      classArray[0] = c;
      o = Proxy.newProxyInstance(cl, classArray, nih);
      // Static synchronized methods lock NativeProxy.class too, so this put cannot interleave with
      // release removing entries from callbackMap.
      synchronized (NativeProxy.class) {
        callbackMap.put(o, nih);
      }
    } else {
      if (paramsType == null) {
        // Class.newInstance needs an accessible no-argument constructor.
        o = c.newInstance();
      } else {
        Class[] paramsTypeAsClass = new Class[paramsType.length];
        Object[] paramsAsObject = new Object[paramsType.length];
        decodeParams(paramsType, params, paramsTypeAsClass, paramsAsObject);

        Constructor construct = c.getConstructor(paramsTypeAsClass);
        o = construct.newInstance(paramsAsObject);
      }
    }

    value = retain(o);
    return value;
  }

  /**
   * The result is retained and its key returned; a null result, as from a void method, gives a
   * null reply instead of a key.
   */
  private static String callStaticObjectMethod(String className, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callStaticObjectMethod className=" + className + " functionName=" + functionName);
    String value = null;

    Object o = invokeMethod(null, Class.forName(className), functionName, paramsType, params);

    if (o != null)
      value = retain(o);

    return value;
  }

  private static void callStaticVoidMethod(String className, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callStaticVoidMethod className=" + className + " functionName=" + functionName);

    invokeMethod(null, Class.forName(className), functionName, paramsType, params);
  }

  private static String callStaticArrayMethod(String className, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callStaticArrayMethod className=" + className + " functionName=" + functionName);
    Object o = invokeMethod(null, Class.forName(className), functionName, paramsType, params);

    // Each element is converted by its own runtime class.
    return buildJSArray(o);
  }

  private static String callStaticNumberMethod(String className, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callStaticNumberMethod className=" + className + " functionName=" + functionName);
    Object o = invokeMethod(null, Class.forName(className), functionName, paramsType, params);

    // The boxed result's text is the reply, e.g. 3 or 2.5; a null result throws here and the reply
    // becomes null.
    return o.toString();
  }

  private static String callStaticBooleanMethod(String className, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callStaticBooleanMethod className=" + className + " functionName=" + functionName);
    Object o = invokeMethod(null, Class.forName(className), functionName, paramsType, params);

    // Booleans travel as "1" or "0", not as true or false.
    return ((Boolean) o).booleanValue() ? "1" : "0";
  }

  private static void callVoidMethod(String object, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callVoidMethod object=" + object + " functionName=" + functionName);

    // An unknown key gives a null instance, so clazz is resolved from it and the lookup throws;
    // the reply is then null.
    invokeMethod(objectMap.get(object), null, functionName, paramsType, params);
  }

  private static String callBooleanMethod(String object, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callBooleanMethod object=" + object + " functionName=" + functionName);

    Object o = invokeMethod(objectMap.get(object), null, functionName, paramsType, params);

    return ((Boolean) o).booleanValue() ? "1" : "0";
  }

  private static String callNumberMethod(String object, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callNumberMethod object=" + object + " functionName=" + functionName);

    Object o = invokeMethod(objectMap.get(object), null, functionName, paramsType, params);

    return o.toString();
  }

  private static String callArrayMethod(String object, String functionName, String[] paramsType, String[] params, String returnType)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callArrayMethod object=" + object + " functionName=" + functionName + " returnType="
          + returnType);

    Object o = invokeMethod(objectMap.get(object), null, functionName, paramsType, params);

    String value;

    // With no return type from the JS side each element is converted by its runtime class;
    // otherwise every element is converted as returnType.
    if (returnType.equals("undefined") || returnType.equals("null"))
      value = buildJSArray(o);
    else
      value = buildJSArray(returnType, o);

    return value;
  }

  private static String callObjectMethod(String object, String functionName, String[] paramsType, String[] params)
      throws Exception {
    if (isDebugMode)
      System.out.println("NativeProxy.callObjectMethod object=" + object + " functionName=" + functionName);
    String value = null;

    Object instance = objectMap.get(object);

    Object o = invokeMethod(instance, null, functionName, paramsType, params);

    if (o != null)
      value = retain(o);

    return value;
  }

  // Converts a Java value to its JS form; other objects are retained and referenced by their key.
  private static String buildJSObject(String type, Object object, boolean quoteObject) {

    // type picks the branch: primitive names append the value's text, primitive array names list
    // the elements, e.g. int[] {1,2} gives [1,2]; any other name yields null, a bracketed list of
    // retained keys for an object array, or one retained key. With quoteObject true each key is
    // wrapped in double quotes, e.g. "k5", so it reads as a string inside the surrounding array.
    String jsObject = "";

    if (type.equals("int") || type.equals("char") || type.equals("byte") || type.equals("short") || type.equals("long")
        || type.equals("float") || type.equals("double") || type.equals("boolean")) {
      jsObject += object;
    } else if (type.equals("int[]")) {
      int[] param = (int[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("char[]")) {
      char[] param = (char[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("byte[]")) {
      byte[] param = (byte[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("short[]")) {
      short[] param = (short[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("long[]")) {
      long[] param = (long[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("float[]")) {
      float[] param = (float[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("double[]")) {
      double[] param = (double[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (type.equals("boolean[]")) {
      boolean[] param = (boolean[]) object;
      jsObject += "[";
      for (int j = 0; j < param.length; j++) {
        jsObject += param[j];
        if (j < param.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else if (object == null) {
      jsObject += "null";
    } else if (object.getClass().isArray()) {
      // Primitive arrays are matched by type name above, so this cast expects an array of
      // references.
      Object[] paramArray = (Object[]) object;
      jsObject += "[";
      for (int j = 0; j < paramArray.length; j++) {

        Object o = paramArray[j];

        if (quoteObject)
          jsObject += "\"";
        // Each element gets another count even if it was retained before, so the JS side must
        // release it once per time it was returned.
        jsObject += retain(o);
        if (quoteObject)
          jsObject += "\"";

        if (j < paramArray.length - 1)
          jsObject += ",";
      }
      jsObject += "]";
    } else {
      if (quoteObject)
        jsObject += "\"";
      jsObject += retain(object);
      if (quoteObject)
        jsObject += "\"";
    }

    return jsObject;
  }

  /**
   * Elements are classified by canonical class name, e.g. a nested int[] element is written as a
   * number list and a null element as null.
   */
  private static String buildJSArray(Object array) {
    String jsArray = "[";

    for (int i = 0; i < Array.getLength(array); i++) {
      Object value = Array.get(array, i);

      String type = (value == null) ? "null" : value.getClass().getCanonicalName();

      jsArray += buildJSObject(type, value, true);

      if (i < Array.getLength(array) - 1)
        jsArray += ",";
    }

    jsArray += "]";

    return jsArray;
  }

  /**
   * Pairs each value with its own type name; array must be at least as long as types.
   */
  public static String buildJSArray(String[] types, Object[] array) {
    String jsArray = "[";

    for (int i = 0; i < types.length; i++) {
      jsArray += buildJSObject(types[i], array[i], true);
      if (i < types.length - 1)
        jsArray += ",";
    }

    jsArray += "]";

    return jsArray;
  }

  /**
   * Converts every element with one shared type name, quoting object keys.
   */
  public static String buildJSArray(String type, Object array) {
    String jsArray = "[";

    for (int i = 0; i < Array.getLength(array); i++) {
      Object value = Array.get(array, i);
      jsArray += buildJSObject(type, value, true);
      if (i < Array.getLength(array) - 1)
        jsArray += ",";
    }

    jsArray += "]";

    return jsArray;
  }

}
