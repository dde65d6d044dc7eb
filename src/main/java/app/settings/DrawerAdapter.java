/*
 * List adapter whose rows come from a DrawerController, with mode choosing the data source: the
 * tab array, the option list or the menu item list. Count, item, id and view all switch on the
 * same mode, and each row is bound by the matching bind method on the controller. The HttpMethods
 * and Object constructors do not read their second argument; they only pick mode 2 or mode 1.
 */
package app.settings;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import app.plugin.DimenUtil;
import app.tasks.HttpMethods;
import com.tencent.wemeet.tv.R;

/** 抽屉列表适配器：0 = 一级栏目，1 = 选项，2 = 设置项 */
    public final class DrawerAdapter extends BaseAdapter {
        /**
         * Not final, so mode can be changed on an existing adapter; counts and row layouts then
         * follow the new mode.
         */
        public int mode;
        public final DrawerController owner;

        public DrawerAdapter(DrawerController owner) {
            this(owner, 0);
        }

        public DrawerAdapter(DrawerController owner, int mode) {
            this.mode = mode;
            this.owner = owner;
        }

        public DrawerAdapter(DrawerController owner, HttpMethods http) {
            this(owner, 2);
        }

        public DrawerAdapter(DrawerController owner, Object tag) {
            this(owner, 1);
        }

        @Override
        public int getCount() {
            switch (mode) {
                case 0:
                    // Mode 0 counts tabModes entries. Every mode other than 0 or 1 falls through
                    // to menuItems.
                    return owner.tabModes.length;
                case 1:
                    return owner.listItems.size();
                default:
                    return owner.menuItems.size();
            }
        }

        @Override
        public Object getItem(int position) {
            switch (mode) {
                case 0:
                    return owner.tabForIndex(position);
                case 1:
                    return owner.listItems.get(position);
                default:
                    return owner.menuItems.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            switch (mode) {
                case 0:
                    // Tab rows use the value from tabForIndex as both item and id.
                    return owner.tabForIndex(position);
                case 1:
                    return position;
                default:
                    // Menu rows use the stored Integer as their id, so menuItems must hold Integer
                    // values or the cast throws.
                    return ((Integer) owner.menuItems.get(position)).intValue();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            switch (mode) {
                case 0:
                    // A row is inflated and scaled only when no recycled view is passed in, so a
                    // reused row is not scaled a second time.
                    if (convertView == null) {
                        convertView = LayoutInflater.from(owner.activity)
                                .inflate(R.layout.item_drawer_l1, parent, false);
                        DimenUtil.scaleView(convertView);
                    }
                    owner.bindTabRow(position, convertView);
                    return convertView;
                case 1:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(owner.activity)
                                .inflate(R.layout.item_drawer_option, parent, false);
                        DimenUtil.scaleView(convertView);
                    }
                    owner.bindOptionRow(position, convertView);
                    return convertView;
                default:
                    if (convertView == null) {
                        convertView = LayoutInflater.from(owner.activity)
                                .inflate(R.layout.item_drawer_setting, parent, false);
                        DimenUtil.scaleView(convertView);
                    }
                    owner.bindSettingRow(position, convertView);
                    return convertView;
            }
        }
    }
