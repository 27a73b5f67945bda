/*
 * Stand-in for the app's engine, a native library that can't be had here. The Robolectric
 * shadows beside this class implement the engine's natives: each call they receive is printed as
 * "engine: name(args)" and kept in calls. What the engine would answer comes from the small model
 * below, which a run or a test fills through the static methods of this class.
 */
package standin;

import android.graphics.Bitmap;
import android.widget.ListView;

import com.almevel.HKBS.OPPaymentsService;
import com.misatec.ElipsContactManager;
import com.misatec.ElipsPort;
import com.misatec.ElipsScreenStackManager;
import com.misatec.elips3.extension.ASObject;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Engine {

    /** Every native call received, as "name(args)". */
    public static final List<String> calls = new ArrayList<String>();

    /** The colour of each flex widget's surface, picked by its index. */
    private static final int[] COLOURS = { 0xFF2E7D32, 0xFF1565C0, 0xFFEF6C00, 0xFF6A1B9A, 0xFF00838F, 0xFFAD1457 };

    static String[] menuLabels;
    static String[] menuIcons;

    /** One row of a list: a default item (type DefaultListItemRenderer1 to 4) or, with no type, a row the engine builds. */
    public static class Row {
        public String type;
        public String title = "";
        public String subtitle = "";
        public int height = 40;
        public int editingStyle;
        public int accessoryType;
        public int editingAccessoryType;
        public boolean canReorder;
        public boolean editable = true;
        public int titleColor;
        public boolean titleColorSet;

        public Row(String type, String title) {
            this.type = type;
            this.title = title;
        }
    }

    /** The data behind one list: its view, whether sections have headers, their titles and rows. */
    static class ListData {
        ListView view;
        boolean headers;
        String[] titles;
        Row[][] rows;
    }

    static final Map<Integer, ListData> lists = new HashMap<Integer, ListData>();

    public static int colourOf(int flexWidgetIndex) {
        return COLOURS[Math.abs(flexWidgetIndex) % COLOURS.length];
    }

    /** The menu that the engine gives when the app asks for it. */
    public static void setMenu(String[] labels, String[] icons) {
        menuLabels = labels;
        menuIcons = icons;
    }

    /** The data of the list whose data provider is userData, shown in view. */
    public static void setList(int userData, ListView view, boolean headers, String[] titles, Row[][] rows) {
        ListData list = new ListData();
        list.view = view;
        list.headers = headers;
        list.titles = titles;
        list.rows = rows;
        lists.put(userData, list);
    }

    static Row row(int userData, int section, int row) {
        return lists.get(userData).rows[section][row];
    }

    /** A property of a script object, as the script set it. */
    public static void setProperty(ASObject object, String name, Object value) {
        if (!ShadowASObject.properties.containsKey(object))
            ShadowASObject.properties.put(object, new HashMap<String, Object>());
        ShadowASObject.properties.get(object).put(name, value);
    }

    /** Forgets the calls and the model, and the running engine, so that the next start is new. */
    public static void reset() throws Exception {
        calls.clear();
        menuLabels = null;
        menuIcons = null;
        lists.clear();
        ShadowASObject.properties.clear();
        ShadowASObject.values.clear();
        Field instance = ElipsPort.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (String name : new String[] { "billingService", "pendingRequests", "sentRequests" }) {
            Field field = OPPaymentsService.class.getDeclaredField(name);
            field.setAccessible(true);
            if (field.get(null) instanceof Collection)
                ((Collection<?>) field.get(null)).clear();
            else if (field.get(null) instanceof Map)
                ((Map<?, ?>) field.get(null)).clear();
            else
                field.set(null, null);
        }
        Field contacts = ElipsContactManager.class.getDeclaredField("contactInterface");
        contacts.setAccessible(true);
        contacts.set(null, null);
        ElipsPort.isFullScreen = true;
        ElipsPort.rotation = 4;
        ElipsScreenStackManager.isScreenStack = false;
        ElipsScreenStackManager.currentActivity = null;
        ElipsScreenStackManager.activityList.clear();
        ElipsScreenStackManager.goBackUntilIndex = -1;
    }

    /** True when a call that starts with prefix was received. */
    public static boolean received(String prefix) {
        for (String call : calls)
            if (call.startsWith(prefix))
                return true;
        return false;
    }

    static void record(String name, Object... args) {
        StringBuilder line = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++)
            line.append(i == 0 ? "" : ", ").append(format(args[i]));
        line.append(')');
        calls.add(line.toString());
        System.out.println("engine: " + line);
    }

    private static String format(Object arg) {
        if (arg instanceof Bitmap)
            return "bitmap " + ((Bitmap) arg).getWidth() + "x" + ((Bitmap) arg).getHeight();
        if (arg != null && arg.getClass().isArray()) {
            StringBuilder s = new StringBuilder("[");
            for (int i = 0; i < Array.getLength(arg); i++)
                s.append(i == 0 ? "" : ", ").append(format(Array.get(arg, i)));
            return s.append(']').toString();
        }
        return String.valueOf(arg);
    }
}
