// Small stand-in for the au.net.transtech.cbor library, written from its callers
// (common/device/Utils.kt); no registry serves it.
package au.net.transtech.cbor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A CBOR array; add returns the array so calls chain.
 */
public class ArrayItem extends DataItem {
    private final List<Object> items;

    public ArrayItem() {
        items = new ArrayList<>();
    }

    public ArrayItem(int capacity) {
        items = new ArrayList<>(capacity);
    }

    public ArrayItem add(DataItem item) {
        items.add(item);
        return this;
    }

    public ArrayItem add(float value) {
        items.add(value);
        return this;
    }

    public ArrayItem add(int value) {
        items.add(value);
        return this;
    }

    public int size() {
        return items.size();
    }
}
