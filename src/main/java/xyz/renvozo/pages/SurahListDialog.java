package xyz.renvozo.pages;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

/**
 * Lists the surahs as "N. NAME"; picking one moves the pager to the surah's first page.
 */
public class SurahListDialog extends BookmarkListDialog {

    public SurahListDialog(Context context, ArrayList<Pair<Integer,String>> surahs) {
        super(context, names(surahs), pages(surahs));
    }

    private static String[] names(ArrayList<Pair<Integer,String>> surahs) {
        String[] names = new String[surahs.size()];
        for (int i=0;i<names.length;i++) names[i] = (i+1)+". "+surahs.get(i).second;
        return names;
    }

    private static int[] pages(ArrayList<Pair<Integer,String>> surahs) {
        int[] pages = new int[surahs.size()];
        for (int i=0;i<pages.length;i++) pages[i] = surahs.get(i).first;
        return pages;
    }
}
