/*
 * Drives the port's JSON request handler the way script would, to create Java objects, call
 * methods, read and write fields, and get callbacks back into the engine. Requests are arrays
 * naming an operation, a callback name, then targets and arguments; objects come back as key
 * strings that later requests pass in. An empty callback name makes a call answer at once; a name
 * makes it answer later through proxyAsyncReturn. toJSString turns a key back into the object's
 * text and returns null once the key has been released.
 */
package com.almevel.HKBS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.misatec.ElipsPort;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Engine;

@RunWith(RobolectricTestRunner.class)
public class NativeProxyTest {

    private Elips elips;
    private ElipsPort port;

    @Before
    public void setUp() throws Exception {
        elips = StartedApp.start().get();
        port = ElipsPort.getInstance();
    }

    private String send(String json) {
        // Requests are written with single quotes in the tests and turned into JSON's double
        // quotes before sending.
        return port.handleNativeRequest(json.replace('\'', '"'));
    }

    private String string(String key) {
        return send("['toJSString','','" + key + "']");
    }

    @Test
    public void scriptCreatesObjectsCallsMethodsAndReadsFields() throws Exception {
        String builder = send("['newObject','','java.lang.StringBuilder',['java.lang.String'],['abc']]");
        // append returns its own builder, so the answer is the same key as before.
        assertEquals(builder, send("['callObjectMethod','','" + builder + "','append',['java.lang.String'],['def']]"));
        assertEquals("6", send("['callNumberMethod','','" + builder + "','length',null,null]"));
        String text = send("['callObjectMethod','','" + builder + "','toString',null,null]");
        assertEquals("abcdef", string(text));
        // Boolean results come back as "0" or "1"; "abcdef" is not empty, so the answer is "0".
        assertEquals("0", send("['callBooleanMethod','','" + text + "','isEmpty',null,null]"));
        send("['callVoidMethod','','" + builder + "','setLength',['int'],['2']]");
        assertEquals("2", send("['callNumberMethod','','" + builder + "','length',null,null]"));

        String list = send("['newObject','','java.util.ArrayList',null,null]");
        // Each newObject gives a fresh key, even for the same class with the same arguments.
        assertNotEquals(list, send("['newObject','','java.util.ArrayList',null,null]"));
        // "abcdef" split on "c" gives ["ab","def"]; the answer is a JSON array of keys, and the
        // substring takes the first key between its quotes.
        String parts = send("['callArrayMethod','','" + text + "','split',['java.lang.String'],['c'],'undefined']");
        assertEquals("ab", string(parts.substring(2, parts.indexOf('"', 2))));
        assertEquals("42", send("['callStaticNumberMethod','','java.lang.Integer','parseInt',['java.lang.String'],['42']]"));
        assertEquals("1", send("['callStaticBooleanMethod','','java.lang.Boolean','parseBoolean',['java.lang.String'],['true']]"));
        // copyOf pads the one-element array to length 2, so the last element comes back as null.
        assertTrue(send("['callStaticArrayMethod','','java.util.Arrays','copyOf',['java.lang.Object[]','int'],['[\\'x\\']','2']]").endsWith(",null]"));
        // An int[] result returned as an object key can be turned into a JSON array by naming the
        // element type.
        assertEquals("[1,2]", send("['toJSArray','',\"" + send("['callStaticObjectMethod','','java.util.Arrays','copyOf',['int[]','int'],['[1,2,3]','2']]") + "\",'int']"));

        String point = send("['newObject','','android.graphics.Point',['int','int'],['3','4']]");
        assertEquals("3", send("['getFieldValue','','" + point + "','x','int']"));
        send("['setFieldValue','','" + point + "','y','int','9']");
        assertEquals("9", send("['getFieldValue','','" + point + "','y','int']"));
        assertEquals("35", send("['getStaticFieldValue','','android.os.Build$VERSION','SDK_INT','int']"));
        // Static fields can be set by class name; the test reads the field back directly from
        // Java.
        send("['setStaticFieldValue','','com.misatec.ElipsPort','statusbarHeight','int','24']");
        assertEquals(24, ElipsPort.statusbarHeight);

        // After retain the key survives one release and is freed by the second.
        send("['retain','','" + text + "']");
        send("['release','','" + text + "']");
        assertEquals("abcdef", string(text));
        send("['release','','" + text + "']");
        assertNull(string(text));
        // An unknown class gives null instead of a key.
        assertNull(send("['newObject','','no.such.Missing',null,null]"));
        // A thrown exception comes back as text beginning with the exception's class name between
        // these markers.
        assertTrue(send("['callStaticNumberMethod','','java.lang.Integer','parseInt',['java.lang.String'],['x']]")
            .startsWith("::opexception::java.lang.NumberFormatException:::"));
    }

    @Test
    public void parametersDecodeFromTheScriptsStrings() {
        // Each case gives the parameter types, the argument strings as script sends them, and what
        // Arrays.toString prints for the decoded array.
        String[][] cases = {
            { "['byte[]']", "['hi']", "[104, 105]" },
            { "['byte[]']", "['[1,2]']", "[1, 2]" },
            { "['char[]']", "['[\\'a\\',\\'b\\']']", "[a, b]" },
            { "['long[]']", "['[12345678901]']", "[12345678901]" },
            { "['double[]']", "['[0.5]']", "[0.5]" },
            { "['boolean[]']", "['[true,false]']", "[true, false]" },
            { "['java.lang.Object[]']", "['[\\'x\\',\\'y\\']']", "[x, y]" },
        };
        for (String[] c : cases) {
            String key = send("['callStaticObjectMethod','','java.util.Arrays','toString'," + c[0] + "," + c[1] + "]");
            // The argument string doubles as the failure message, so a failing case names itself.
            assertEquals(c[1], c[2], string(key));
        }
        assertEquals("12345678901", string(send("['callStaticObjectMethod','','java.lang.Long','toString',['long'],['12345678901']]")));
        // A string passed for a char parameter gives its first character.
        assertEquals("x", string(send("['callStaticObjectMethod','','java.lang.String','valueOf',['char'],['xyz']]")));
    }

    @Test
    public void callbacksReceiversResultsAndAsyncCallsReachTheEngine() throws Exception {
        // Asking for an interface such as Runnable creates a proxy that script functions can be
        // bound to.
        String runnable = send("['newObject','','java.lang.Runnable',null,null]");
        send("['setFunction','','" + runnable + "','run',null]");
        send("['callVoidMethod','','" + runnable + "','run',null,null]");
        StartedApp.idle();
        // Calling the bound method reaches the engine as proxyExec with the proxy's key, the
        // method name and no arguments.
        assertTrue(Engine.calls.contains("proxyExec(" + runnable + ", run, null)"));

        String activity = send("['getActivity','']");
        // The receiver forwards each broadcast it gets to the named script function.
        String receiver = send("['newBroadcastReceiver','','onPing']");
        String filter = send("['newObject','','android.content.IntentFilter',['java.lang.String'],['com.almevel.HKBS.PING']]");
        send("['callObjectMethod','','" + activity + "','registerReceiver',['android.content.BroadcastReceiver','android.content.IntentFilter'],['"
            + receiver + "','" + filter + "']]");
        elips.sendBroadcast(new Intent("com.almevel.HKBS.PING"));
        StartedApp.idle();
        assertTrue(Engine.received("proxyAsyncReturn(onPing, ['k"));

        // Results for request code 77 are routed to onResult, and the arguments start with that
        // request code.
        send("['registerFunctionForActivityResult','',77,'onResult']");
        Intent pick = new Intent("com.almevel.HKBS.PICK");
        elips.startActivityForResult(pick, 77);
        shadowOf(elips).receiveResult(pick, Activity.RESULT_OK, new Intent());
        StartedApp.idle();
        assertTrue(Engine.received("proxyAsyncReturn(onResult, [77,1,'k"));

        // A non-empty callback name makes the call return null at once and deliver 7 later.
        assertNull(send("['callStaticNumberMethod','later','java.lang.Integer','parseInt',['java.lang.String'],['7']]"));
        // Polls for up to 200 passes of 10 ms, idling the main looper on each pass so a result
        // posted there gets delivered.
        for (int i = 0; i < 200 && !Engine.calls.contains("proxyAsyncReturn(later, 7)"); i++) {
            Thread.sleep(10);
            StartedApp.idle();
        }
        assertTrue(Engine.calls.contains("proxyAsyncReturn(later, 7)"));
    }
}
