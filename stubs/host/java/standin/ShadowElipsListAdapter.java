/*
 * Stand-in for the engine's side of ElipsListAdapter (see Engine): a Robolectric shadow that
 * answers the list's natives from Engine's list data. For a row without a default item it does
 * what the engine does: while ElipsPort.listParentView is set, it makes the row's label through
 * ElipsPort, adds it to the list and returns the row's handle.
 */
package standin;

import com.misatec.ElipsLabel;
import com.misatec.ElipsListAdapter;
import com.misatec.ElipsListDefaultItemData;
import com.misatec.ElipsPort;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBaseAdapter;

@Implements(value = ElipsListAdapter.class, isInAndroidSdk = false)
public class ShadowElipsListAdapter extends ShadowBaseAdapter {

    private static int nextHandle = 5000;
    private static final Map<Integer, ElipsLabel> rowViews = new HashMap<Integer, ElipsLabel>();

    @Implementation
    protected int nativeHasSection(int userData) {
        Engine.record("nativeHasSection", userData);
        return Engine.lists.get(userData).headers ? 1 : 0;
    }

    @Implementation
    protected int nativeGetNumberOfSections(int userData) {
        Engine.record("nativeGetNumberOfSections", userData);
        return Engine.lists.get(userData).rows.length;
    }

    @Implementation
    protected void nativeGetNumberOfRows(int userData, int numberOfSections, int[] numberOfRows) {
        Engine.record("nativeGetNumberOfRows", userData, numberOfSections);
        for (int i = 0; i < numberOfSections; i++)
            numberOfRows[i] = Engine.lists.get(userData).rows[i].length;
    }

    @Implementation
    protected int nativeGetDataType(int userData) {
        Engine.record("nativeGetDataType", userData);
        return 0;
    }

    @Implementation
    protected int nativeGetRowHeight(int userData, int section, int row) {
        return Engine.row(userData, section, row).height;
    }

    @Implementation
    protected String nativeTitleForSection(int userData, int section) {
        Engine.record("nativeTitleForSection", userData, section);
        return Engine.lists.get(userData).titles[section];
    }

    @Implementation
    protected int nativeGetDefaultItemData(int userData, int section, int row, ElipsListDefaultItemData defItemData) {
        Engine.record("nativeGetDefaultItemData", userData, section, row);
        Engine.Row item = Engine.row(userData, section, row);
        if (item.type == null)
            return 0;
        defItemData.type = item.type;
        defItemData.title = item.title;
        defItemData.subtitle = item.subtitle;
        defItemData.height = item.height;
        defItemData.titleColor = item.titleColor;
        defItemData.titleColorSet = item.titleColorSet ? 1 : 0;
        return ++nextHandle;
    }

    @Implementation
    protected int nativeGetView(int userData, int section, int row) {
        Engine.record("nativeGetView", userData, section, row);
        int handle = ++nextHandle;
        ElipsPort port = ElipsPort.getInstance();
        ElipsLabel label = (ElipsLabel) port.createLabel(handle);
        port.textSetText(label, Engine.row(userData, section, row).title);
        port.setVisibility(label, 0, 1);
        port.addChildAt(Engine.lists.get(userData).view, label, -1);
        rowViews.put(handle, label);
        return handle;
    }

    @Implementation
    protected int nativeUpdateView(int userData, int section, int row, int viewData) {
        Engine.record("nativeUpdateView", userData, section, row, viewData);
        ElipsPort.getInstance().textSetText(rowViews.get(viewData), Engine.row(userData, section, row).title);
        return viewData;
    }

    @Implementation
    public void nativeReleaseView(int userData, int viewData) {
        Engine.record("nativeReleaseView", userData, viewData);
        ElipsLabel label = rowViews.remove(viewData);
        if (label != null)
            ElipsPort.getInstance().removeChild(Engine.lists.get(userData).view, label);
    }

    @Implementation
    public void nativeReleaseDefaultItemData(int userData, int defItemData) {
        Engine.record("nativeReleaseDefaultItemData", userData, defItemData);
    }
}
