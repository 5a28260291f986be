/*
 * Lets the user pick one role, or all roles, for read-along practice, and applies that choice to
 * the reading screen reached through the callback when the dialog closes. The constructor parses
 * "name/info" strings into RoleItem rows. Clicks on the adapter rows and the select-all box keep a
 * single choice active. OK copies that choice into selectedRole before dismissing. The dismiss
 * listener is where the choice takes effect: it compares selectedRole with the screen's roleFilter
 * and, when they differ, resets each item's studyMode, refreshes the list, may post a scroll task,
 * shows a toast and relabels the record button.
 */
package app.ui.roleselect;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetor.mjxxyydd.R;
import com.nordetor.mjxxyydd.columns.diandu.DianduMain;

import app.core.kit.ui.dialog.RoleSelectListener;

import java.util.ArrayList;
import java.util.Locale;

// 角色选择对话框
public class RoleSelectDialog implements View.OnClickListener {
    public final Dialog dialog;
    public final View dialogView;
    public final CheckBox selectAllBox;
    public final ArrayList<RoleItem> roleItems;
    public final RoleAdapter roleAdapter;
    /**
     * Starts as the incoming current role and changes only when OK is pressed; Cancel leaves it as
     * passed in.
     */
    public String selectedRole = "";
    public final RoleSelectCallback callback;

    // 角色选择回调接口
    public interface RoleSelectCallback {
    }

    // 角色项数据类
    public static class RoleItem {
        public String name = "";      // 角色名
        public String info = "";      // 角色信息
        public boolean checked = false; // 是否选中
    }

    /**
     * 角色选择对话框构造函数
     * @param context 上下文
     * @param currentRole 当前选中的角色
     * @param roleList 角色列表
     * @param callback 回调接口
     */
    public RoleSelectDialog(Context context, String currentRole, ArrayList<String> roleList, RoleSelectCallback callback) {
        this.selectedRole = currentRole;
        this.callback = callback;

        // 初始化对话框
        dialogView = View.inflate(context, R.layout.dialog_selectrole, null);
        dialog = new Dialog(context, R.style.DialogTools);
        // Runs on every dismissal, whether from OK or Cancel, so this one path applies a changed
        // choice or skips all work when nothing changed.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // 在对话框关闭时应用选择结果
                if (callback != null) {
                    // Applying the choice needs the callback to be a RoleSelectListener; any other
                    // non-null type makes the cast below throw ClassCastException.
                    String finalSelectedRole = selectedRole;

                    // 应用角色选择逻辑
                    RoleSelectListener dianduCallback = (RoleSelectListener) callback;

                    // An unchanged choice skips everything below, including the toasts and the
                    // record button label, which is otherwise rebuilt from the new roleFilter.
                    if (!dianduCallback.main.roleFilter.equals(finalSelectedRole)) {
                        // An empty choice clears the filter and turns off study mode for every
                        // item.
                        if (TextUtils.isEmpty(finalSelectedRole)) {
                            dianduCallback.main.roleFilter = "";
                            if (dianduCallback.main.currentSection.dialogdatalist != null) {
                                for (int j = 0; j < dianduCallback.main.currentSection.dialogdatalist.size(); j++) {
                                    dianduCallback.main.currentSection.dialogdatalist.get(j).studyMode = 0;
                                }
                                dianduCallback.main.adapter.notifyDataSetChanged();
                            }
                        } else {
                            // Both spellings count as all roles; OK itself only ever writes "All",
                            // while the constructor accepts either spelling for the incoming role.
                            if (finalSelectedRole.equals("All") || finalSelectedRole.equals("ALL")) {
                                // 设置所有发言都跟读
                                dianduCallback.main.roleFilter = finalSelectedRole;
                                if (dianduCallback.main.currentSection.dialogdatalist != null) {
                                    for (int j = 0; j < dianduCallback.main.currentSection.dialogdatalist.size(); j++) {
                                        dianduCallback.main.currentSection.dialogdatalist.get(j).studyMode = 1;
                                    }
                                    dianduCallback.main.adapter.notifyDataSetChanged();

                                    // Posting to the list view's queue makes the select-all task
                                    // run after this listener returns, rather than inside the
                                    // dismissal.
                                    dianduCallback.main.contentListView.post(new SelectAllTask(dianduCallback));
                                }
                                Toast.makeText(dianduCallback.main.activity, "请您点击发言的右上角录音图标进行跟读。", Toast.LENGTH_LONG).show();
                            } else {
                                // 只选择该角色的发言跟读
                                dianduCallback.main.roleFilter = finalSelectedRole;
                                // Ends as the index of the last matching item. For speakers A, B,
                                // A and choice A, studyMode becomes 1, 0, 1 and position becomes
                                // 2; -1 means no match, so no scroll is posted.
                                int position = -1;
                                if (dianduCallback.main.currentSection.dialogdatalist != null) {
                                    for (int j = 0; j < dianduCallback.main.currentSection.dialogdatalist.size(); j++) {
                                        DianduMain.DialogItem selectitem = dianduCallback.main.currentSection.dialogdatalist.get(j);
                                        if (finalSelectedRole.equals(selectitem.roleName)) {
                                            selectitem.studyMode = 1;
                                            position = j;
                                        } else {
                                            selectitem.studyMode = 0;
                                        }
                                    }
                                    dianduCallback.main.adapter.notifyDataSetChanged();
                                    if (position >= 0) {
                                        dianduCallback.main.contentListView.post(new ScrollToRoleTask(dianduCallback, position));
                                    }
                                }
                                // This toast and the one for all roles show even when the item
                                // list is null.
                                Toast.makeText(dianduCallback.main.activity, "请您点击“" + dianduCallback.main.roleFilter + "”发言的右上角录音图标跟读。", Toast.LENGTH_LONG).show();
                            }
                        }

                        // 更新录音按钮文本
                        dianduCallback.main.recordButton.setText(
                                String.format(Locale.getDefault(), "我来读%s", dianduCallback.main.roleFilter)
                        );
                    }
                }
            }
        });

        Button btOK = dialogView.findViewById(R.id.btOK);
        Button btCancel = dialogView.findViewById(R.id.btCancel);
        ListView lvRoles = dialogView.findViewById(R.id.lvRoles);
        // Either spelling of the all-roles value starts with the box ticked; the rows are then
        // built unticked unless a name equals that value.
        selectAllBox = dialogView.findViewById(R.id.cbSelectAll);

        // 设置全选框选中状态
        selectAllBox.setChecked("All".equals(selectedRole) || "ALL".equals(selectedRole));

        btOK.setOnClickListener(this);
        btCancel.setOnClickListener(this);

        // 初始化角色列表
        roleItems = new ArrayList<>();
        for (int i = 0; i < roleList.size(); i++) {
            String rolestr = roleList.get(i);
            RoleItem roleitem = new RoleItem();
            // Each entry must contain a slash, or indexOf returns -1 and substring throws. The
            // split is at the first slash, so "Tom/Father/Teacher" gives name "Tom" and info
            // "Father/Teacher".
            roleitem.name = rolestr.substring(0, rolestr.indexOf("/"));
            roleitem.info = rolestr.substring(rolestr.indexOf("/") + 1);
            // More than one row can start ticked when names repeat.
            roleitem.checked = roleitem.name.equals(selectedRole);
            roleItems.add(roleitem);
        }

        roleAdapter = new RoleAdapter(context, roleItems);
        lvRoles.setAdapter(roleAdapter);
        lvRoles.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 已由RoleAdapter处理
            }
        });

        // 全选框事件
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton v, boolean checked) {
                // Ticking the box clears every row, so select-all and a single role are not both
                // active; unticking it changes no rows.
                if (checked) {
                    for (int i = 0; i < roleItems.size(); i++) {
                        RoleItem uitem = roleItems.get(i);
                        uitem.checked = false;
                    }
                    roleAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    // 角色列表适配器
    public class RoleAdapter extends BaseAdapter {
        public final ArrayList<RoleItem> items;
        public LayoutInflater inflater;

        public RoleAdapter(Context context, ArrayList<RoleItem> items) {
            this.items = items;
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            // getItem always returns null, so row data must be read from items directly.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @SuppressLint("RtlHardcoded")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            RoleItem item = this.items.get(position);
            View roleview = null;
            RoleViewHolder holder;

            // Rows are recycled through a view holder stored as the tag, so only fresh inflations
            // look up their child views.
            if (convertView == null) {
                roleview = inflater.inflate(R.layout.item_selectrole, parent, false);
                holder = new RoleViewHolder();
                holder.checkBox = roleview.findViewById(R.id.cbSelect);
                holder.nameView = roleview.findViewById(R.id.tvrolename);
                holder.infoView = roleview.findViewById(R.id.tvroleinfo);
                roleview.setTag(holder);
            } else {
                roleview = convertView;
                holder = (RoleViewHolder) convertView.getTag();
            }

            holder.nameView.setText(item.name);
            holder.infoView.setText(item.info);
            holder.checkBox.setChecked(item.checked);
            // The listener is replaced on each bind because a recycled row's position and item
            // change.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    boolean checkedvalue = cb.isChecked();
                    boolean boolvalue = false;
                    // Ticking a row unticks select-all and every other row. Unticking leaves no
                    // role chosen, so OK keeps the previous selectedRole.
                    if (checkedvalue) {
                        boolvalue = true;
                        selectAllBox.setChecked(false);
                        for (int i = 0; i < roleItems.size(); i++) {
                            if (i != position) {
                                RoleItem uitem = roleItems.get(i);
                                uitem.checked = false;
                            }
                        }
                    }
                    item.checked = boolvalue;
                    cb.setChecked(boolvalue);
                    // Refreshing rebinds the other visible rows so their boxes show the cleared
                    // state.
                    roleAdapter.notifyDataSetChanged();
                }
            });
            return roleview;
        }

        public class RoleViewHolder {
            public CheckBox checkBox;
            public TextView nameView;
            public TextView infoView;
        }
    }

    // 对话框按钮点击事件
    @Override
    public void onClick(View v) {
        // OK takes "All" when the box is ticked, otherwise the name of the last ticked row, and
        // the dismiss then triggers the listener that applies it.
        if (v.getId() == R.id.btOK) {
            if (selectAllBox.isChecked()) {
                // 全选
                selectedRole = "All";
            } else {
                // 获取选中的角色
                for (int i = 0; i < roleItems.size(); i++) {
                    if (roleItems.get(i).checked) {
                        selectedRole = roleItems.get(i).name;
                    }
                }
            }
            dialog.dismiss();
        }
        // Cancel reaches only this dismissal; after OK the dialog is normally already hidden, so
        // the guard skips a second call.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
