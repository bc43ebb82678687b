package xyz.renvozo.pages;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Pair;

import java.util.ArrayList;
import java.util.TreeMap;

/**
 * The launcher. It loads the book's tables from res/values/arrays.xml and opens the reader. Where
 * several surahs start on one page, the page maps to the last of them.
 */
public class SplashActivity extends Activity {
    public static TreeMap<Integer,String> pageSurah;
    public static TreeMap<Integer,Integer> pageSurahNo;
    public static TreeMap<Integer,String> pageJuz;
    public static int[] juzPage;
    /** All 114 surahs in order, each as its first page and its name. */
    public static ArrayList<Pair<Integer,String>> pageSurahArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Resources res = getResources();
        int[] surahPages = res.getIntArray(R.array.surah_pages);
        String[] surahNames = res.getStringArray(R.array.surah_names);
        pageSurah = new TreeMap<>();
        pageSurahNo = new TreeMap<>();
        pageSurahArray = new ArrayList<>();
        for (int i=0;i<surahPages.length;i++){
            pageSurah.put(surahPages[i],surahNames[i]);
            pageSurahNo.put(surahPages[i],i);
            pageSurahArray.add(new Pair<>(surahPages[i],surahNames[i]));
        }
        int[] juzPages = res.getIntArray(R.array.juz_pages);
        pageJuz = new TreeMap<>();
        juzPage = new int[juzPages.length+1];
        for (int i=0;i<juzPages.length;i++){
            pageJuz.put(juzPages[i],"Juz "+(i+1));
            juzPage[i+1] = juzPages[i];
        }
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
