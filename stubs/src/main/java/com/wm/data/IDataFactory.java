// Stand-in for the host's com.wm.data.IDataFactory, with the list-backed IData it creates.
package com.wm.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IDataFactory {
    public static IData create() {
        return new ListIData();
    }

    static final class ListIData implements IData {
        final List<String> keys = new ArrayList<>();
        final List<Object> values = new ArrayList<>();

        public IDataCursor getCursor() {
            return new ListCursor(this);
        }

        public String toString() {
            StringBuilder text = new StringBuilder("{");
            for (int i = 0; i < keys.size(); i++) {
                Object value = values.get(i);
                text.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
                    .append(value instanceof Object[] ? Arrays.deepToString((Object[]) value) : value);
            }
            return text.append('}').toString();
        }
    }

    static final class ListCursor implements IDataCursor {
        final ListIData data;
        int position = -1;

        ListCursor(ListIData data) {
            this.data = data;
        }

        private boolean valid() {
            return position >= 0 && position < data.keys.size();
        }

        public boolean first() {
            position = data.keys.isEmpty() ? -1 : 0;
            return valid();
        }

        public boolean next() {
            position = Math.min(position + 1, data.keys.size());
            return valid();
        }

        public String getKey() {
            return valid() ? data.keys.get(position) : null;
        }

        public Object getValue() {
            return valid() ? data.values.get(position) : null;
        }

        public void setValue(Object value) {
            if (valid()) {
                data.values.set(position, value);
            }
        }

        public boolean delete() {
            if (!valid()) {
                return false;
            }
            data.keys.remove(position);
            data.values.remove(position);
            position--;
            return true;
        }

        public void insertAfter(String key, Object value) {
            position = Math.min(position + 1, data.keys.size());
            data.keys.add(position, key);
            data.values.add(position, value);
        }

        /**
         * This does nothing here, so a cursor stays usable after destroy, whereas the host's
         * IDataCursor.destroy releases the cursor.
         */
        public void destroy() {
        }

        /** Moves onto the first entry named key and says whether there is one. */
        boolean seek(String key) {
            position = data.keys.indexOf(key);
            return position >= 0;
        }
    }
}
