/*
 * Stand-in for the engine's script objects (see Engine): ASObject's and ASValue's values live in
 * the engine. ASGetProperty fills an ASValue with the property that the caller set on that
 * object through Engine.setProperty, and ASValue.toDouble gives its number back.
 */
package standin;

import com.misatec.elips3.extension.ASContext;
import com.misatec.elips3.extension.ASObject;
import com.misatec.elips3.extension.ASValue;

import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = ASObject.class, isInAndroidSdk = false)
public class ShadowASObject {

    static final Map<ASObject, Map<String, Object>> properties = new IdentityHashMap<ASObject, Map<String, Object>>();
    static final Map<ASValue, Object> values = new IdentityHashMap<ASValue, Object>();

    @RealObject
    private ASObject object;

    @Implementation
    public int ASGetProperty(ASContext ctxt, String propName, ASValue result) {
        Engine.record("ASGetProperty", propName);
        Map<String, Object> own = properties.get(object);
        if (own == null || !own.containsKey(propName))
            return -1;
        values.put(result, own.get(propName));
        return 0;
    }

    @Implements(value = ASValue.class, isInAndroidSdk = false)
    public static class ShadowASValue {

        @RealObject
        private ASValue value;

        @Implementation
        public double toDouble(ASContext ctxt) {
            Engine.record("toDouble");
            Object number = values.get(value);
            return (number instanceof Number) ? ((Number) number).doubleValue() : Double.NaN;
        }
    }
}
