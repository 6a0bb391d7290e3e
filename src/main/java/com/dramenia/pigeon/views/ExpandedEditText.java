/*
 * An EditText that adds paste, select-all and copy-all entries to its long-press context menu and
 * shows a short toast after cut, copy, paste and copy-all. A click on any added item goes through
 * onMenuItemClick into onTextContextMenuItem. That method lets the framework handle the id first,
 * then runs the matching notification hook.
 */
package com.dramenia.pigeon.views;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Toast;

public class ExpandedEditText extends EditText
                              implements MenuItem.OnMenuItemClickListener
{
    private final Context mContext;

    private static final int ID_COPY = android.R.id.copy;
    private static final int ID_PASTE = android.R.id.paste;

    private static final int ID_SELECT_ALL = android.R.id.selectAll;
    private static final int ID_SELECTION_MODE = android.R.id.selectTextMode;
    private static final int ID_CUT = android.R.id.cut;

    /**
     * A custom id outside android.R.id, so the framework has no action for it and onTextCopyAll
     * performs the copy itself.
     */
    private static final int ID_COPY_ALL = 1;

    public ExpandedEditText(Context context)
    {
        super(context);
        this.mContext = context;
    }

    public ExpandedEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.mContext = context;
    }

    public ExpandedEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        this.mContext = context;
    }

    @Override
    protected void onCreateContextMenu(ContextMenu menu)
    {
        // Order values 0 to 2 fix the sequence of the added items. Each item reports to this view,
        // which passes the item id to onTextContextMenuItem.
        menu.add(Menu.NONE, ID_PASTE, 0, "粘贴").setOnMenuItemClickListener(this);

        menu.add(Menu.NONE, ID_SELECT_ALL, 1, "全选").setOnMenuItemClickListener(this);

        menu.add(Menu.NONE, ID_COPY_ALL, 2, "复制全部").setOnMenuItemClickListener(this);

        super.onCreateContextMenu(menu);
    }

    @Override
    public boolean onMenuItemClick(MenuItem item)
    {
        return onTextContextMenuItem(item.getItemId());
    }

    @Override
    public boolean onTextContextMenuItem(int id)
    {
        // The framework runs first, so a cut, copy or paste has already happened when the toast
        // appears. The returned value is always the framework's. Select-all and selection-mode ids
        // have no case and get only the framework behaviour.
        boolean consumed = super.onTextContextMenuItem(id);
        switch (id)
        {
            case ID_COPY_ALL:
                onTextCopyAll();
                break;
            case ID_CUT:
                onTextCut();
                break;
            case ID_COPY:
                onTextCopy();
                break;
            case ID_PASTE:
                onTextPaste();
                break;
        }
        return consumed;
    }

    public void onTextCut()
    {
        Toast.makeText(mContext, "Cut!", Toast.LENGTH_SHORT).show();
    }

    public void onTextCopy()
    {
        Toast.makeText(mContext, "已复制", Toast.LENGTH_SHORT).show();
    }

    public void onTextPaste()
    {
        Toast.makeText(mContext, "已粘贴", Toast.LENGTH_SHORT).show();
    }

    public void onTextCopyAll()
    {
        // Copies the whole field regardless of any selection, with no label, and replaces the
        // current primary clip.
        ClipData clip = ClipData.newPlainText(null, getText());// 复制的内容为输入框的内容
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(mContext, "已复制全部", Toast.LENGTH_SHORT).show();
    }

}
