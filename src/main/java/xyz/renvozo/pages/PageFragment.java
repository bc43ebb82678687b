/*
 * Shows one numbered page image inside a pager, fetching it on demand, and lets the user bookmark
 * the page, drag a marker circle over it and jump to another page or juz. create puts the page
 * index in the arguments, onCreate copies it to mCurrentPage, and onCreateView wires up the
 * dialogs and then either decodes the cached image under filesDir/Pages or offers to download it.
 * Bookmarks are an in-memory set that is loaded lazily from a serialized private file and
 * rewritten on each toggle. Marker positions and the last visible page go in default
 * SharedPreferences, keyed by one-based page number. DownloadFileTask fetches one or many URLs in
 * the background and, on success, calls allFilesDownloaded to redraw this page.
 */
package xyz.renvozo.pages;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.TreeMap;

public class PageFragment extends Fragment {
    private static String TAG = "PgFr";

    /**
     * Zero-based pager index; every label, file path and preference key uses mCurrentPage+1.
     */
    private int mCurrentPage = 0;
    ImageView mainImage;
    ImageView bookmarkImage;
    ImageView bookmarkList;
    ImageView circleImage;
    RelativeLayout relativeLayout;
    /**
     * Offset between the finger and the marker's left/top margins, captured on ACTION_DOWN so
     * ACTION_MOVE keeps the same spot of the circle under the finger.
     */
    private int xDelta;
    private int yDelta;
    /**
     * Bookmarked one-based page numbers in insertion order; null until readListBookmark first
     * loads it, after which every method reuses this same instance.
     */
    LinkedHashSet<Integer> listBookmark;

    /**
     * Stores the index in the argument bundle under "page", where onCreate reads it back.
     */
    public static PageFragment create(int pageNumber) {
        PageFragment fragment = new PageFragment();
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Falls back to index 0 (page 1) when no "page" argument is present.
        mCurrentPage = getArguments().getInt("page", 0);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.page, container, false);
        relativeLayout = rootView.findViewById(R.id.relative_layout) ;
        TextView pageNumberText = rootView.findViewById(R.id.page_number);
        pageNumberText.setText(Integer.toString(mCurrentPage+1));
        rootView.setRotationY(180);
        pageNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Go-to-page dialog: Go parses the text, and a value from 1 to 604 selects pager
                // item value-1, so entering 10 selects item 9. Anything outside that range gets a
                // toast, and so does text that fails to parse (empty or non-numeric), through the
                // catch.
                View layout = LayoutInflater.from(getContext()).inflate(R.layout.goto_page_dialog, null);
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(getContext());
                builder.setView(layout);
                final EditText userInputDialogEditText = layout.findViewById(R.id.openUserInputDialog);
                builder.setCancelable(true).setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            int pageNumber=Integer.parseInt(userInputDialogEditText.getText().toString());
                            if (pageNumber>=1 && pageNumber<=604){
                                ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(pageNumber-1);
                            } else Toast.makeText(getContext(),"Problem with input",Toast.LENGTH_LONG).show();
                        } catch (Exception e){
                            Toast.makeText(getContext(),"Problem with input",Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialogAndroid = builder.create();

                // The listener refers to the dialog built just above, so it has to be attached
                // after create; gaining focus forces the soft keyboard to stay visible.
                userInputDialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            alertDialogAndroid.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                alertDialogAndroid.show();

            }
        });
        mainImage = rootView.findViewById(R.id.main_image);
        circleImage = rootView.findViewById(R.id.circle);
        circleImage.setOnTouchListener(onTouchListener());
        TextView surahName = rootView.findViewById(R.id.surah_name);
        surahName.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                showSurahList();
            }
        });
        TextView juzNumber = rootView.findViewById(R.id.juz_number);
        juzNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Go-to-juz dialog: 1 to 30 is accepted, and the page comes from
                // SplashActivity.juzPage indexed directly by juzNo. That value is treated as
                // one-based, so 1 is subtracted to get the pager item.
                View layout = LayoutInflater.from(getContext()).inflate(R.layout.goto_juz_dialog, null);
                AlertDialog.Builder builder = new
                        AlertDialog.Builder(getContext());
                builder.setView(layout);
                final EditText userInputDialogEditText = layout.findViewById(R.id.openUserInputDialog);
                // Unlike the page dialog, back or outside taps don't close this one; only Go or
                // Cancel do.
                builder.setCancelable(false).setPositiveButton("Go", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            int juzNo=Integer.parseInt(userInputDialogEditText.getText().toString());
                            if (juzNo>=1 && juzNo<=30){
                                ((ViewPager) getActivity().findViewById(R.id.pager)).setCurrentItem(SplashActivity.juzPage[juzNo]-1);
                            } else Toast.makeText(getContext(),"Problem with input",Toast.LENGTH_LONG).show();
                        } catch (Exception e){
                            Toast.makeText(getContext(),"Problem with input",Toast.LENGTH_LONG).show();
                        }
                    }
                }).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alertDialogAndroid = builder.create();

                userInputDialogEditText.setOnFocusChangeListener(new View.OnFocusChangeListener(){
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus){
                            alertDialogAndroid.getWindow().setSoftInputMode(
                                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                });

                alertDialogAndroid.show();
            }
        });

        // The maps are keyed by the first page of each range, so floorKey(page) finds the greatest
        // key not above the page. With keys 1 and 2, page 5 uses key 2's entry. pageSurahNo values
        // get +1 before being shown as the number.
        TreeMap<Integer,String> pageSurah = SplashActivity.pageSurah;
        TreeMap<Integer,String> pageJuz = SplashActivity.pageJuz;
        surahName.setText((SplashActivity.pageSurahNo.get(SplashActivity.pageSurahNo.floorKey(mCurrentPage+1))+1)+". "+"Surah "+pageSurah.get(pageSurah.floorKey(mCurrentPage+1)));
        juzNumber.setText(pageJuz.get(pageJuz.floorKey(mCurrentPage+1)));
        bookmarkImage = rootView.findViewById(R.id.bookmark);
        bookmarkList = rootView.findViewById(R.id.bookmark_list);
        bookmarkList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showBookmarkList();
            }
        });

        // Has to run after bookmarkImage and circleImage are looked up, because it sets their
        // icon, margins and visibility.
        refreshBookmark();

        bookmarkImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles: passes the opposite of the current state, then redraws the icon and
                // marker.
                setBookmark(mCurrentPage+1,!isBookmark(mCurrentPage+1));
                refreshBookmark();
            }
        });

        // The local path mirrors what DownloadFileTask writes: filesDir/Pages/, then a folder
        // named after the file-name part before its first underscore, then the file name.
        // getPagePath builds the same folder/name pair.
        final String fileName = getContext().getFilesDir()+"/Pages/"+getPagePath();
        File file=new File(fileName);
        // A cached image is decoded at once; otherwise the user picks between fetching every
        // missing page and fetching only this one.
        if (file.exists()) {
            System.out.println("udah ke download");
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            mainImage.setImageBitmap(bitmap);
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setMessage("Downloading Pages...")
                    .setCancelable(false)
                    .setPositiveButton("Download All Pages", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            System.out.println("download all");
                            downloadAllPages();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Download Only Neccesary Pages", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            downloadPage(getPagesUrl() + getPagePath());
                            dialog.dismiss();
                        }
                    });
            builder.create().show();

        }
        // Re-fetches this page even when the file exists; the task's FileOutputStream truncates
        // and overwrites it.
        ImageView refreshImage = rootView.findViewById(R.id.refresh);
        refreshImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadPage(getPagesUrl()+getPagePath());
            }
        });

        return rootView;
    }

    /**
     * Drag handler for the marker circle. DOWN records the offset, MOVE sets the left/top margins
     * to the raw position minus that offset, and UP saves the margins for this page. For example,
     * DOWN at raw x 300 with leftMargin 100 gives xDelta 200, so a move to 350 sets leftMargin
     * 150. Returning true consumes every event, so the view keeps receiving MOVE and UP.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener onTouchListener() {
        return new View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent event) {
                final int X = (int) event.getRawX();
                final int Y = (int) event.getRawY();
                // Masking drops the pointer-index bits, so multi-touch action codes still match
                // these constants.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        xDelta = X - lParams.leftMargin;
                        yDelta = Y - lParams.topMargin;
                        break;
                    case MotionEvent.ACTION_UP:
                        RelativeLayout.LayoutParams lParams2 = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
                        editor.putInt("marking_page_left_"+(mCurrentPage+1),lParams2.leftMargin);
                        editor.putInt("marking_page_top_"+(mCurrentPage+1),lParams2.topMargin);
                        // commit writes synchronously, so refreshBookmark on a recreated view
                        // reads the new position.
                        editor.commit();
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();
                        layoutParams.leftMargin = X - xDelta;
                        layoutParams.topMargin = Y - yDelta;
                        // Right and bottom margins are zeroed so that only left/top decide the
                        // position, the same way refreshBookmark lays the circle out.
                        layoutParams.rightMargin = 0;
                        layoutParams.bottomMargin = 0;
                        view.setLayoutParams(layoutParams);
                        break;
                }
                relativeLayout.invalidate();
                return true;
            }
        };
    }

    /**
     * Checks pages 1 to 604 on disk and sends only the missing ones to a single task. If none are
     * missing, the task gets an empty array, returns null and reports success, which redraws this
     * page.
     */
    private void downloadAllPages(){
        LinkedList<String> missingUrls = new LinkedList<>();
        String pagesUrl = getPagesUrl();
        for (int x=1;x<=604;x++){
            final String fileName = getContext().getFilesDir()+"/Pages/"+getPagePath(x);
            File file=new File(fileName);
            if (file.exists()) {
                System.out.println("udah ke download");
            } else missingUrls.add(pagesUrl + getPagePath(x));
        }
        downloadPage(missingUrls.toArray(new String[0]));
    }

    /**
     * Lists juz-independent entries from SplashActivity.pageSurahArray; the dialog is given this
     * fragment's activity as owner.
     */
    public void showSurahList() {
        SurahListDialog dialog = new SurahListDialog(getContext(), SplashActivity.pageSurahArray);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /**
     * Builds parallel label and page arrays one longer than the bookmark set: slot 0 is the
     * "Recent" page, and bookmarks fill from the last slot backward. For the set {10, 3, 50}, the
     * result is [Recent, 50, 3, 10], so the latest insertion comes first. listBookmark has to be
     * loaded already, which refreshBookmark in onCreateView ensures.
     */
    public void showBookmarkList(){
        String[] surahName = new String[listBookmark.size()+1];
        int[] pageNo = new int[listBookmark.size()+1];
        int counter = surahName.length-1;
        TreeMap<Integer,String> pageSurah = SplashActivity.pageSurah;
        for (int bookmarkPage : listBookmark){
            surahName[counter] = (SplashActivity.pageSurahNo.get(SplashActivity.pageSurahNo.floorKey(bookmarkPage))+1)+". "+pageSurah.get(pageSurah.floorKey(bookmarkPage))+" Page: "+Integer.toString(bookmarkPage);
            pageNo[counter--] = bookmarkPage;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // current_page is stored zero-based and defaults to 0, so a fresh install shows page 1 as
        // recent.
        int recentPage = prefs.getInt("current_page", 0);
        surahName[0] = "Recent: "+(SplashActivity.pageSurahNo.get(SplashActivity.pageSurahNo.floorKey(recentPage+1))+1)+". "+pageSurah.get(pageSurah.floorKey(recentPage+1))+" Page: "+(recentPage+1);
        pageNo[0]=recentPage+1;
        BookmarkListDialog dialog = new BookmarkListDialog(getContext(), surahName,pageNo);
        dialog.setOwnerActivity(getActivity());
        dialog.show();
    }

    /** The page server's address, the setting pages_url, which points runs at a server of their own. */
    private String getPagesUrl() {
        // The result is joined straight onto getPagePath with no separator, so a configured value
        // needs its trailing slash, as the default has.
        return PreferenceManager.getDefaultSharedPreferences(getContext()).getString("pages_url", "https://pages-cdn.example/pages/");
    }

    @NonNull
    private String getPagePath() {
        // One-based page number of this fragment.
        return getPagePath(mCurrentPage+1);
    }

    /**
     * Relative "folder/name" path for a one-based page; pages 1 and 2 end in .jpg, and every other
     * page ends in .png.
     */
    private String getPagePath(int pageNumber) {
        String pagePath = "kemenag/kemenag_page"+String.format("%d",pageNumber);
        if (pageNumber==1 || pageNumber==2) pagePath+=".jpg";
        else pagePath+=".png";
        return pagePath;
    }

    /**
     * Returns the cached set when present. Otherwise it deserializes bookmark.txt from private
     * storage, and any failure (no file on first run, bad data, wrong type) gives an empty set.
     * Nothing is written back until writeListBookmark runs.
     */
    private LinkedHashSet<Integer> readListBookmark(){
        if (listBookmark!=null) return listBookmark;
        try {
            FileInputStream fileInput = getContext().openFileInput("bookmark.txt");
            ObjectInputStream objectInput = new ObjectInputStream(fileInput);
            listBookmark = (LinkedHashSet<Integer>)objectInput.readObject();
            objectInput.close();
            fileInput.close();
        } catch (Exception e){
            listBookmark = new LinkedHashSet<>();
        }
        return listBookmark;
    }

    /**
     * Replaces the whole file with the current set through Java serialization. On failure only a
     * toast is shown, and the in-memory set keeps the change.
     */
    private void writeListBookmark() {
        try {
            FileOutputStream fileOutput = getContext().openFileOutput("bookmark.txt",Context.MODE_PRIVATE);
            ObjectOutputStream objectOutput = new ObjectOutputStream(fileOutput);
            objectOutput.writeObject(listBookmark);
            objectOutput.close();
            fileOutput.close();
        } catch (Exception e){
            Toast.makeText(getContext(),"error in saving file",Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads the bookmark state and puts the circle at the saved margins, defaulting to 0,0
     * (top-left) when none were saved. The filled icon and the circle appear only for bookmarked
     * pages. In landscape the circle is always hidden, whatever the bookmark state.
     */
    private void refreshBookmark(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        listBookmark = readListBookmark();
        boolean isBookmark= listBookmark.contains(mCurrentPage+1);
        int markingX=prefs.getInt("marking_page_left_"+(mCurrentPage+1), 0);
        int markingY=prefs.getInt("marking_page_top_"+(mCurrentPage+1), 0);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) circleImage.getLayoutParams();
        layoutParams.leftMargin = markingX;
        layoutParams.topMargin = markingY;
        layoutParams.rightMargin = 0;
        layoutParams.bottomMargin = 0;
        circleImage.setLayoutParams(layoutParams);
        if (!isBookmark) {
            bookmarkImage.setImageResource(R.drawable.bookmark_border);
            circleImage.setVisibility(View.GONE);
        } else {
            bookmarkImage.setImageResource(R.drawable.bookmark_black);
            circleImage.setVisibility(View.VISIBLE);
        }
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            circleImage.setVisibility(View.GONE);
        }

    }

    /**
     * Runs after a successful download. It does nothing when the fragment is detached (null
     * activity) and otherwise reloads only this fragment's page from disk. The cast needs the host
     * to be a MainActivity.
     */
    public void allFilesDownloaded() {
        final MainActivity activity = (MainActivity) getActivity();

        if (activity != null) {
            final String fileName = activity.getFilesDir()+"/Pages/"+getPagePath();
            File file = new File(fileName);
            Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            mainImage.setImageBitmap(bitmap);
        }
    }

    /**
     * Accepts one URL or many. The dialog starts indeterminate and non-cancelable; the task shows
     * it in onPreExecute and dismisses it in onPostExecute.
     */
    private void downloadPage(String... urls) {
        final ProgressDialog mProgressDialog = new ProgressDialog(getActivity());
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(false);

        final DownloadFileTask downloadTask = new DownloadFileTask(getActivity(),mProgressDialog);
        downloadTask.execute(urls);
    }

    /**
     * Downloads URLs one after another. doInBackground returns null for success or an error text,
     * and onPostExecute branches on that.
     */
    private class DownloadFileTask extends AsyncTask<String, Integer, String> {

        private Context context;
        private ProgressDialog mProgressDialog;
        /**
         * Held from onPreExecute until onPostExecute.
         */
        private PowerManager.WakeLock mWakeLock;

        public DownloadFileTask(Context context,ProgressDialog progressDialog) {
            this.context = context;
            this.mProgressDialog = progressDialog;
        }

        @Override
        protected String doInBackground(String... sUrl) {
            System.out.println(Arrays.toString(sUrl));
            InputStream input = null;
            OutputStream output = null;
            HttpURLConnection connection = null;
            int totalDownloaded=0;
            for(String eachUrl : sUrl) {
                File file = null;
                try {
                    URL url = new URL(eachUrl);
                    connection = (HttpURLConnection) url.openConnection();
                    connection.connect();

                    // expect HTTP 200 OK, so we don't mistakenly save error report
                    // instead of the file
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        return "Server returned HTTP " + connection.getResponseCode()
                                + " " + connection.getResponseMessage();
                    }else {
                        // this will be useful to display download percentage
                        // might be -1: server did not report the length
                        int fileLength = connection.getContentLength();
                        // download the file
                        input = connection.getInputStream();
                        // Only the last URL segment is used. "…/abc_page7.png" gives fileName
                        // "abc_page7.png" and folder "abc". A name without '_' makes substring
                        // throw, and the catch turns that into an error result.
                        String fileName = eachUrl.substring(eachUrl.lastIndexOf("/") + 1);
                        String fileDir = fileName.substring(0,fileName.indexOf("_"));
                        Log.i(TAG, "fileName=" + fileName);
                        final File dir = new File(context.getFilesDir(), "/Pages/" + fileDir);
                        // Creates Pages and the sub-folder as needed; it is harmless when they
                        // already exist.
                        dir.mkdirs();
                        file = new File(dir, fileName);
                        // Has no effect if the file exists; the FileOutputStream below truncates
                        // it either way.
                        file.createNewFile();
                        output = new FileOutputStream(file);

                        byte data[] = new byte[256];
                        long totalLength = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            // stop if the task was cancelled
                            if (isCancelled()) {
                                input.close();
                                return null;
                            }
                            totalLength += count;
                            // publishing the progress....
                            if (fileLength > 0 && sUrl.length==1) {// only for a single file of known length
                                // Long arithmetic keeps totalLength*100 from overflowing an int;
                                // 50,000 of 200,000 bytes publishes 25.
                                publishProgress((int) (totalLength * 100 / fileLength));
                            }
                            output.write(data, 0, count);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // a page cut off partway would pass the existence checks as downloaded
                    if (file != null) file.delete();
                    return e.toString();
                } finally {
                    try {
                        if (output != null)
                            output.close();
                        if (input != null)
                            input.close();
                    } catch (IOException ignored) {
                    }

                    if (connection != null)
                        connection.disconnect();
                    totalDownloaded++;
                    // for several files the progress counts finished files
                    if (sUrl.length > 1) {
                        // Runs once per URL after its streams close; with 604 URLs, the 302nd
                        // finished file publishes 50.
                        publishProgress((totalDownloaded*100)/sUrl.length);
                    }
                }
            }
            return null;

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // take CPU lock to prevent CPU from going off if the user
            // presses the power button during download
            PowerManager powerManager = (PowerManager) context
                    .getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen may turn off; it is
            // tagged with the class name.
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
            mWakeLock.acquire();
            mProgressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            // progress is known now, so switch to a determinate bar
            mProgressDialog.setIndeterminate(false);
            // Matches the 0–100 percentages that doInBackground publishes in both modes.
            mProgressDialog.setMax(100);
            mProgressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(String message) {
            // Runs on the UI thread, so it can release the lock, close the dialog and show toasts
            // directly.
            mWakeLock.release();
            mProgressDialog.dismiss();
            if (message != null){
                // download failed
                Toast.makeText(context, "Download error", Toast.LENGTH_LONG).show();
            } else {
                // download succeeded
                Toast.makeText(context, "File downloaded", Toast.LENGTH_SHORT).show();
                // Redraws this fragment's page, which may now be on disk.
                allFilesDownloaded();
            }
        }

    }

    /**
     * Loads the set lazily when needed and checks a one-based page number.
     */
    private boolean isBookmark(int pageNumber){
        listBookmark = readListBookmark();
        return listBookmark.contains(pageNumber);
    }


    /**
     * Adds or removes a one-based page; adding a page already present changes nothing. Removing it
     * also deletes its saved marker position, so a later bookmark starts the circle at 0,0. The
     * file is written first and the preferences are committed after.
     */
    private void setBookmark(int pageNumber,boolean set){
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
        listBookmark= readListBookmark();
        if (set) listBookmark.add(pageNumber);
        else {
            listBookmark.remove(pageNumber);
            editor.remove("marking_page_left_"+pageNumber);
            editor.remove("marking_page_top_"+pageNumber);
        }
        writeListBookmark();
        editor.commit();
    }

    /**
     * The pager calls this when the page becomes visible; the zero-based index is saved as
     * current_page, which showBookmarkList shows as "Recent".
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            saveCurrentPage(mCurrentPage);
        }
    }

    private void saveCurrentPage(int pageNumber) {
        // This can be called before the fragment is attached, when there is no context yet to
        // reach preferences.
        if (getContext()!=null) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
            editor.putInt("current_page", pageNumber);
            editor.commit();
        }
    }
}
