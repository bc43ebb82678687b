package xyz.renvozo.pages;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * A list of entries, each naming a 1-based page in pageNo. Picking one moves the owner activity's
 * pager to that page and closes the dialog.
 */
public class BookmarkListDialog extends Dialog {

    public BookmarkListDialog(Context context, String[] names, final int[] pageNo) {
        super(context);
        ListView listView = new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((ViewPager) getOwnerActivity().findViewById(R.id.pager)).setCurrentItem(pageNo[position]-1);
                dismiss();
            }
        });
        setContentView(listView);
    }
}
