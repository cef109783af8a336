/*
 * Main screen of a signed-in session. It fetches the user's kuweta list, shows an empty panel, one
 * item's control panel or a selectable list, and sends short commands for the selected item over a
 * socket. refreshKuwetyList starts a RequestTask whose response lands in onResult, which fills
 * kuwetaItems and hands off to updateKuwetaView; a tap on a list row comes back through
 * onSerialClicked. A long-lived ServerTask owns the SocketClient on a background thread; command
 * buttons queue strings through showRequestProgress, and replies are shown by handleProgressUpdate
 * on the UI thread. A side menu is uncovered by sliding the whole screen layout left, either from
 * the menu button or from drags caught in dispatchTouchEvent, with a black overlay whose alpha
 * follows the slide. The static serverTask, requestPending and uiHandler fields are shared by the
 * command flow, the back button and the delayed request-view callbacks.
 */
package ralvefen.smartkitty;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ralvefen.smartkitty.storage.CredentialStore;
import gbp.smartkitty.R;

/**
 * Implements ResultListener so list responses from RequestTask arrive in onResult, and
 * ButtonFragment.ButtonListener so taps on rows of the multi-item list arrive in onSerialClicked.
 */
public class AfterLogin extends AppCompatActivity implements ResultListener, ButtonFragment.ButtonListener {
    LinearLayout screenLayout;
    /**
     * Width in dp of the strip of screenLayout left visible when the menu is open; every use
     * converts it to pixels with the display density, so 10dp at density 2.0 gives 20px.
     */
    Integer menuWidthDp = 10;
    /**
     * Upper bound, in percent, of the overlay's black alpha; updateOverlayAlpha scales it by the
     * slide position, so 80 caps the overlay at alpha 204 of 255.
     */
    Integer maxAlphaPercent = 80;
    ImageView menuButton;
    ImageView startButton;
    /**
     * Static so the command buttons and onActivityResult reach the background task created in
     * onCreate; onCreate replaces it each time it runs.
     */
    static volatile ServerTask serverTask;
    /**
     * True from the moment a command is sent until the request view is hidden; while it is true
     * and the menu is closed, onBackPressed does nothing.
     */
    static volatile Boolean requestPending = false;
    /**
     * Single static handler for all delayed request-view callbacks; Handler() binds to the looper
     * of the thread that first loads this class.
     */
    static volatile Handler uiHandler = new Handler();
    /**
     * One entry of the server list; everywhere in this class status 1 counts as online and any
     * other value as offline.
     */
    class KuwetaItem{
        public String id;
        public String serialId;
        public Integer status;
        public String name;
    }

    /**
     * Orders items by descending status, so with statuses 1 and 0 the online entries come first.
     */
    public class StatusComparator implements Comparator
    {
        public int compareByStatus(KuwetaItem first, KuwetaItem second)
        {
            // Subtraction of the two statuses: first 0 and second 1 gives 1, which places second
            // ahead of first.
            return second.status - first.status;
        }

        @Override
        public int compare(Object first, Object second) {
            KuwetaItem kuw1 = (KuwetaItem) first;
            KuwetaItem kuw2 = (KuwetaItem) second;
            return compareByStatus(kuw1,kuw2);
        }
    }
    /**
     * Set true only when the open animation ends and false when the close animation ends, so
     * during a slide it still holds the previous state.
     */
    Boolean menuOpen = false;
    View menuView;
    View requestView;
    /**
     * Created once on the ServerTask thread in connectAndListen; commands are queued on it and
     * onDestroy closes it.
     */
    SocketClient connection;

    private LinearLayout overlay;
    private LinearLayout closeButton;
    private LinearLayout accountStatusButton;
    private LinearLayout termsButton;
    private LinearLayout logoutButton;
    private LinearLayout accountSettingsButton;
    private LinearLayout changePasswordButton;
    private LinearLayout addKuwetaButton;
    private LinearLayout cleanButton;
    private LinearLayout homingButton;
    private LinearLayout serviceButton;
    private LinearLayout statusButton;
    private LinearLayout messagesButton;
    private LinearLayout settingsButton;
    private LinearLayout progressLayout;
    private LinearLayout controlLayout;
    private LinearLayout noKuwetaLayout;
    private LinearLayout kuwetaListLayout;

    /**
     * Rebuilt by onResult from each successful list response; order follows the server unless the
     * status sort runs.
     */
    private ArrayList<KuwetaItem> kuwetaItems;
    /**
     * Target of the command buttons and item screens; set by updateKuwetaView when there is
     * exactly one item, or by onSerialClicked.
     */
    private KuwetaItem selectedKuweta;

    private Button refreshButton;
    private Button addButton;

    private TextView serialIdText;

    /**
     * Touches only the close, account status, terms and logout entries; closeMenu disables them
     * before sliding back and openMenu enables them when its animation ends.
     */
    private void setMenuButtonsEnabled(Boolean enabled){
        closeButton.setEnabled(enabled);
        accountStatusButton.setEnabled(enabled);
        termsButton.setEnabled(enabled);
        logoutButton.setEnabled(enabled);
    }

    /**
     * Switches between the progress panel and the control panel and always hides the empty-list
     * panel; the item list layout is left as it is.
     */
    private void updateControlVisibility(boolean refreshing){
        progressLayout.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        noKuwetaLayout.setVisibility(View.GONE);
        controlLayout.setVisibility(refreshing ? View.GONE : View.VISIBLE);
    }

    /**
     * Maps the current X of screenLayout to the overlay alpha. With a 1000px layout and a 20px
     * menu width, menuHiddenX is 1020; at X 0 the factor is 1020/1020*80/100 = 0.8 (alpha 204),
     * and at the open position X -980 it is 40/1020*0.8 ≈ 0.031 (alpha 8).
     */
    private void updateOverlayAlpha(){
        Float menuX = screenLayout.getX();
        Float menuWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuWidthDp, getResources().getDisplayMetrics());

        Float menuHiddenX = menuWidth + screenLayout.getWidth();
        Float alpha =  ((menuHiddenX + menuX)/menuHiddenX)*maxAlphaPercent/100;
        int coloring = scaleAlpha(Color.BLACK,alpha.floatValue());
        overlay.setBackgroundColor(coloring);
    }

    /**
     * Requests the full item list; the answer arrives later in onResult because this activity is
     * passed as the listener, and until then the list is hidden and the progress panel shown.
     */
    private void refreshKuwetyList(){
        ArrayList<Param> params = new ArrayList<Param>();
        new RequestTask(AfterLogin.this,"getAllKuwetyUsera",params,this,2).execute((Void) null);
        kuwetaListLayout.setVisibility(View.GONE);
        updateControlVisibility(true);
    }

    /**
     * Slides screenLayout left to X = -width + menuWidth; with a 1000px layout and a 20px menu
     * width it stops at -980, leaving a 20px strip of the screen visible.
     */
    private void openMenu(){
        Float menuWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuWidthDp, getResources().getDisplayMetrics());

        ViewPropertyAnimator translator = screenLayout.animate();
        // The end callback enables the menu entries and sets menuOpen only after the slide has
        // completed.
        translator.translationX(-screenLayout.getWidth()+ menuWidth).setListener(null).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                setMenuButtonsEnabled(true);
                menuOpen = true;
                updateOverlayAlpha();
            }
        });

        // ViewPropertyAnimator.setUpdateListener exists only from API 19; on older devices the
        // overlay alpha is updated once, when the animation ends.
        if(Build.VERSION.SDK_INT >= 19) {
            translator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateOverlayAlpha();
                }
            });
        }
    }

    private void closeMenu(){
        // Disabled before the slide starts so these entries cannot be tapped while the menu is
        // closing.
        setMenuButtonsEnabled(false);
        ViewPropertyAnimator translator = screenLayout.animate();
        // menuOpen turns false only when the slide back to X 0 completes.
        translator.translationX(0).setListener(null).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                menuOpen = false;
                updateOverlayAlpha();
            }
        });

        if(Build.VERSION.SDK_INT >= 19) {
            translator.setUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    updateOverlayAlpha();
                }
            });
        }
    }

    /**
     * Fills the three version labels in the menu from this package's PackageInfo; the dates use a
     * day.month.year pattern with Locale.ROOT so the output does not depend on the device locale.
     */
    private void showAppVersionInfo(){
        TextView wersjaAplikacjiTV = ((TextView) menuView.findViewById(R.id.menu_wersja_aplikacji));
        TextView dataInstalacjiTV = ((TextView) menuView.findViewById(R.id.menu_data_instalacji));
        TextView dataAktualizacjiTV = ((TextView) menuView.findViewById(R.id.menu_data_aktualizacji));

        PackageManager manager = this.getPackageManager();
        PackageInfo info;
        try {
            info = manager.getPackageInfo(this.getPackageName(), 0);

            String manifestVersionName = info.versionName;
            wersjaAplikacjiTV.setText(getResources().getString(R.string.em_wersja_aplikacji)+" "+manifestVersionName);

            long installTime = info.firstInstallTime;
            long updateTime = info.lastUpdateTime;

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.ROOT);

            String installTimeString = getResources().getString(R.string.em_data_instalacji)+" "+dateFormat.format(installTime);
            String updateTimeString = getResources().getString(R.string.em_data_aktualizacji)+" "+dateFormat.format(updateTime);

            dataInstalacjiTV.setText(installTimeString);
            dataAktualizacjiTV.setText(updateTimeString);
        }
        catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
            wersjaAplikacjiTV.setVisibility(View.GONE);
            dataInstalacjiTV.setVisibility(View.GONE);
            dataAktualizacjiTV.setVisibility(View.GONE);
        }
    }

    /**
     * Must run after menuView is assigned in onCreate, since every entry is looked up inside it.
     */
    private void setupMenuListeners(){
        closeButton = (LinearLayout) menuView.findViewById(R.id.mbt_zamknij);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenu();
            }
        });

        accountStatusButton = (LinearLayout) menuView.findViewById(R.id.mbt_stan_konta);
        termsButton = (LinearLayout) menuView.findViewById(R.id.mbt_regulamin);
        termsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, Regulamin.class);
                AfterLogin.this.startActivity(myIntent);
                closeMenu();
            }
        });
        logoutButton = (LinearLayout) menuView.findViewById(R.id.mbt_wyloguj);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Resets the in-memory session and wipes the stored credentials, opening and
                // closing the store around the single clear call, then finishes this activity.
                App.getInstance().session.reset();
                CredentialStore credentialStore = new CredentialStore(getBaseContext());
                credentialStore.open();
                credentialStore.clearCredentials();
                credentialStore.close();
                finish();
            }
        });

        accountStatusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The account status entry reloads the item list and closes the menu.
                refreshKuwetyList();
                closeMenu();
            }
        });

        accountSettingsButton = (LinearLayout) menuView.findViewById(R.id.mbt_ustawienia_konta);
        accountSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, AccountChangeData.class);
                AfterLogin.this.startActivity(myIntent);
                closeMenu();
            }
        });
        changePasswordButton = (LinearLayout) menuView.findViewById(R.id.mbt_zmien_haslo);
        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, AccountChangePassword.class);
                AfterLogin.this.startActivity(myIntent);
                closeMenu();
            }
        });

        addKuwetaButton = (LinearLayout) menuView.findViewById(R.id.mbt_dodaj_kuwete);
        addKuwetaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, KuwetaDodaj.class);
                AfterLogin.this.startActivity(myIntent);
                closeMenu();
            }
        });
    }

    /**
     * Chooses the screen from the item count: none shows the empty panel, one goes straight to its
     * control panel, and more than one builds ButtonFragment rows whose taps come back through
     * onSerialClicked.
     */
    private void updateKuwetaView(){
        if(kuwetaItems.size() == 0){
            noKuwetaLayout.setVisibility(View.VISIBLE);

            progressLayout.setVisibility(View.GONE);

        }
        else if(kuwetaItems.size() == 1){
            updateControlVisibility(false);
            selectedKuweta = kuwetaItems.get(0);
            updateKuwetaButtons();
            String naglowek = selectedKuweta.name;
            // Any status other than 1 marks the header; a name "Kitchen" with status 0 is shown as
            // "[OFFLINE] Kitchen".
            if(selectedKuweta.status != 1){
                naglowek = "[OFFLINE] "+naglowek;
            }
            serialIdText.setText(naglowek);
        }
        else{
            progressLayout.setVisibility(View.GONE);
            noKuwetaLayout.setVisibility(View.GONE);
            LinearLayout listaKuwetBox = (LinearLayout) kuwetaListLayout.findViewById(R.id.lista_kuwet_box);
            // Old rows are removed from the box before the new fragments are added; each fragment
            // is tagged PK plus its index.
            listaKuwetBox.removeAllViews();
            for(int i=0;i< kuwetaItems.size();i++){
                // Each row gets the serial, the display name and an online flag computed as status
                // == 1.
                ButtonFragment pControl = ButtonFragment.newInstance(kuwetaItems.get(i).serialId,kuwetaItems.get(i).name,kuwetaItems.get(i).status==1);
                getSupportFragmentManager().beginTransaction().add(R.id.lista_kuwet_box, pControl, "PK"+i).commit();
            }
            kuwetaListLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The clean, homing and service command buttons are enabled only for an online item; the
     * status, messages and settings buttons are not touched here.
     */
    private void updateKuwetaButtons(){
        Boolean enabled = selectedKuweta.status==1;
        cleanButton.setEnabled(enabled);
        homingButton.setEnabled(enabled);
        serviceButton.setEnabled(enabled);
    }

    /**
     * Keeps the RGB of color and multiplies its alpha by factor with rounding; for Color.BLACK and
     * 0.8 that is round(255*0.8) = 204.
     */
    public int scaleAlpha(int color, float factor) {
        int alpha = Math.round(Color.alpha(color) * factor);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Background task that owns the socket: doInBackground opens the connection and listens, and
     * each incoming message is published to onProgressUpdate, which runs handleProgressUpdate on
     * the UI thread.
     */
    public class ServerTask extends AsyncTask<String, String,SocketClient>{


        /**
         * Called on the UI thread by the command buttons and onActivityResult. It queues the
         * command string on the connection, resets the request view to its progress state, sets
         * requestPending and schedules the close button to appear after 15 seconds.
         */
        private void showRequestProgress(String request){
            connection.queueMessage(request);
            LinearLayout progressBox = (LinearLayout) AfterLogin.this.requestView.findViewById(R.id.zadanie_progress);
            LinearLayout pi = (LinearLayout) AfterLogin.this.requestView.findViewById(R.id.zadanie_info_poprawne);
            LinearLayout it = (LinearLayout) AfterLogin.this.requestView.findViewById(R.id.zadanie_info);
            // Both result panels are hidden so a reply shown for an earlier request does not stay
            // visible.
            pi.setVisibility(View.GONE);
            it.setVisibility(View.GONE);
            progressBox.setVisibility(View.VISIBLE);

            requestPending = true;
            AfterLogin.this.requestView.setVisibility(View.VISIBLE);

            // The close button stays hidden until the 15-second timer below reveals it, so the
            // user first waits for a reply.
            AfterLogin.this.requestView.findViewById(R.id.mbt_zamknij).setVisibility(View.GONE);

            // Clearing all callbacks on the shared static handler drops the close-button reveal
            // and the auto-hide left by an earlier request, so only the latest request's timers
            // can show the close button or hide the request view.
            uiHandler.removeCallbacksAndMessages(null);
            // If nothing has hidden the view within 15000 ms, the close button appears and lets
            // the user dismiss the request view and clear requestPending.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    LinearLayout mz = (LinearLayout) AfterLogin.this.requestView.findViewById(R.id.mbt_zamknij);
                    mz.setVisibility(View.VISIBLE);
                    mz.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            requestPending = false;
                            AfterLogin.this.requestView.setVisibility(View.GONE);
                        }
                    });
                }
            },15000);
        }

        /**
         * Creates the connection only when none exists; its listener forwards each message through
         * publishProgress so UI work runs on the UI thread. Always returns null, so no client
         * reaches onPostExecute.
         */
        protected SocketClient connectAndListen(String... params){
            if(connection == null) {
                connection = new SocketClient(new SocketClient.MessageListener() {
                    @Override
                    public void onMessage(String message) {
                        publishProgress(message);
                    }
                });
                try {
                    // Runs on the background thread; an InterruptedException is caught and only
                    // printed, after which the task returns.
                    connection.connectLoop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Reads a reply by its leading characters. "r1" is checked first and only shows a toast,
         * returning without the auto-hide. A first character 1 shows the accepted panel, while 2,
         * 3 and 0 show different rejection texts in the info panel. "r0" shows the
         * kuweta_nie_odpowiada text, and "ab" opens a dialog that ends the session.
         */
        protected void handleProgressUpdate(String... progress) {
            super.onProgressUpdate(progress);
            if(progress[0].substring(0,2).equals("r1")){
                Toast.makeText(AfterLogin.this, R.string.rozkaz_przeslany_kuweta_przetwarza_zadanie,Toast.LENGTH_SHORT).show();
                return;
            }
            LinearLayout progressBox = (LinearLayout) requestView.findViewById(R.id.zadanie_progress);
            LinearLayout pi = (LinearLayout) requestView.findViewById(R.id.zadanie_info_poprawne);
            LinearLayout it = (LinearLayout) requestView.findViewById(R.id.zadanie_info);
            if(progress[0].substring(0,1).equals("1")){
                TextView ppt = ((TextView) requestView.findViewById(R.id.text_zadanie_info_poprane));
                ppt.setText(R.string.rozkaz_przyjety_do_realizacji);
                progressBox.setVisibility(View.GONE);
                pi.setVisibility(View.VISIBLE);
            }
            else if(progress[0].substring(0,1).equals("2")){
                TextView it_text = ((TextView) requestView.findViewById(R.id.text_zadanie_info));
                it_text.setText(R.string.rozkaz_odrzucony_kuweta_wykonuje_inne_dzialanie);
                progressBox.setVisibility(View.GONE);
                it.setVisibility(View.VISIBLE);
            }
            else if(progress[0].substring(0,1).equals("3")){
                TextView it_text = ((TextView) requestView.findViewById(R.id.text_zadanie_info));
                it_text.setText(R.string.rozkaz_odrzucony_wykryto_kota);
                progressBox.setVisibility(View.GONE);
                it.setVisibility(View.VISIBLE);
            }
            else if(progress[0].substring(0,1).equals("0")){
                TextView it_text = ((TextView) requestView.findViewById(R.id.text_zadanie_info));
                it_text.setText(R.string.rozkaz_odrzucony_inne);
                progressBox.setVisibility(View.GONE);
                it.setVisibility(View.VISIBLE);
            }
            else if(progress[0].substring(0,2).equals("r0")){
                TextView it_text = ((TextView) requestView.findViewById(R.id.text_zadanie_info));
                it_text.setText(R.string.kuweta_nie_odpowiada);
                progressBox.setVisibility(View.GONE);
                it.setVisibility(View.VISIBLE);
            }
            else if(progress[0].substring(0,2).equals("ab")){

                String err = getString(R.string.access_blocked);

                // The dialog's only button resets the session and finishes this activity; the
                // control panel is shown behind the dialog.
                new AlertDialog.Builder(new ContextThemeWrapper(AfterLogin.this, R.style.myDialog))
                        .setTitle(R.string.blad)
                        .setMessage(err)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                App.getInstance().session.reset();
                                AfterLogin.this.finish();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                updateControlVisibility(false);
            }
            else if(progress[0].substring(0,2).equals("-1")){
                // connection errors are not shown to the user
            }

            // Every reply except "r1", including "-1" and unknown codes, schedules hiding the
            // request view 3 seconds later; the requestPending check skips the hide if the close
            // button already dismissed it.
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if(requestPending){
                        requestView.setVisibility(View.GONE);
                        requestPending = false;
                    }
                }
            },3000);
        }
        @Override
        protected SocketClient doInBackground(String... params) {
            return connectAndListen(params);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            handleProgressUpdate(values);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        float swipeTreshold = 50;
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                touchStartX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
                Float moveLeft = event.getX() - touchStartX;
                Boolean closing = false;
                // On release the menu snaps open or closed. A leftward release keeps it closed
                // unless the layout has moved more than 20% of its width, so with 1000px it opens
                // only past X -200. A rightward or zero move closes it if the layout is less than
                // 80% off-screen, so a release at X -680 closes and one at X -900 reopens.
                if(moveLeft < 0) {
                    closing = !(-screenLayout.getX()>screenLayout.getWidth()*0.2);
                }
                else{
                    closing = -screenLayout.getX()<screenLayout.getWidth()*0.8;
                }

                if(closing){
                    closeMenu();
                }
                else{
                    openMenu();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                Float move = event.getX() - touchStartX;
                // Drags only after 50px of movement, and only in the direction that changes the
                // state: left while closed puts the layout at X = move, and right while open
                // offsets from the open position, so open at -980 plus 300px right gives -680.
                if (Math.abs(move) > swipeTreshold && move < 0 && !menuOpen){
                    overlay.setVisibility(View.VISIBLE);
                    // The menu view is made visible when a drag starts if it is still invisible.
                    if(menuView.getVisibility() == View.INVISIBLE){
                        menuView.setVisibility(View.VISIBLE);
                    }
                    screenLayout.setX(move);
                    updateOverlayAlpha();
                }
                else if(Math.abs(move) > swipeTreshold && move > 0 && menuOpen){
                    overlay.setVisibility(View.VISIBLE);
                    Float menuWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, menuWidthDp, getResources().getDisplayMetrics());
                    screenLayout.setX(-screenLayout.getWidth()+ menuWidth + move);
                    updateOverlayAlpha();
                }
                break;
            // A cancelled gesture always ends with the menu sliding closed.
            case MotionEvent.ACTION_CANCEL:
                setMenuButtonsEnabled(true);
                closeMenu();
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Raw X of the last ACTION_DOWN, in pixels, used as the origin for every move and release.
     */
    private float touchStartX;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 matches the one the settings button uses when it starts the settings
        // screen for a result.
        switch(requestCode)
        {
            case 1:
                if(resultCode == RESULT_OK)
                {
                    // The returned name replaces the selected item's name in memory and in the
                    // header, then the mu command is sent with the item's serial, so serial AB12
                    // gives "muAB12".
                    String newName = data.getStringExtra("nazwa_kuwety");
                    selectedKuweta.name = newName;
                    serialIdText.setText(newName);
                    serverTask.showRequestProgress("mu"+selectedKuweta.serialId);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes an open menu first. Otherwise, with no request pending, it leaves the
        // control panel by reloading the list, and from any other panel opens the home screen
        // without finishing this activity. While a request is pending and the menu is closed, back
        // does nothing.
        if(menuOpen){
            closeMenu();
        }
        else if(!requestPending && controlLayout.getVisibility() == View.VISIBLE){
            refreshKuwetyList();
        }
        else if(!requestPending){
            navigateHome();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_after_login);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        kuwetaItems = new ArrayList<KuwetaItem>();

        // menuView and requestView are looked up first because overlay, setupMenuListeners and
        // showAppVersionInfo search inside menuView and ServerTask uses requestView.
        menuView = findViewById(R.id.menu_layout);
        requestView = findViewById(R.id.kuweta_request);

        screenLayout = (LinearLayout) findViewById(R.id.ekran_layout);
        overlay = (LinearLayout) menuView.findViewById(R.id.zaslona_ll);
        setupMenuListeners();
        menuButton = (ImageView) screenLayout.findViewById(R.id.przycisk_menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!menuOpen) {
                    openMenu();
                }
                else {
                    closeMenu();
                }
            }
        });
        startButton = (ImageView) screenLayout.findViewById(R.id.przycisk_start);
        startButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshKuwetyList();
            }
        });

        cleanButton = (LinearLayout) findViewById(R.id.przycisk_czyszczenie);
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each command is a two-letter prefix (mp, md, ms) followed by the selected
                // serial, queued through the shared ServerTask; selectedKuweta must already be set
                // by updateKuwetaView or onSerialClicked.
                serverTask.showRequestProgress("mp"+selectedKuweta.serialId);
            }
        });
        homingButton = (LinearLayout) findViewById(R.id.przycisk_bazowanie);
        homingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverTask.showRequestProgress("md"+selectedKuweta.serialId);
            }
        });
        serviceButton = (LinearLayout) findViewById(R.id.przycisk_pozycja_serwis);
        serviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                serverTask.showRequestProgress("ms"+selectedKuweta.serialId);
            }
        });
        statusButton = (LinearLayout) findViewById(R.id.przycisk_stan_kuwety);
        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The status, messages and settings screens get the selected item's id under the
                // kuwetaID extra; settings also gets its name and serial and is started for result
                // code 1.
                Intent myIntent = new Intent(AfterLogin.this, KuwetaStan.class);
                myIntent.putExtra("kuwetaID", selectedKuweta.id);
                AfterLogin.this.startActivity(myIntent);
            }
        });
        messagesButton = (LinearLayout) findViewById(R.id.przycisk_komunikaty_i_wiadomosci);
        messagesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, KuwetaKomunikaty.class);
                myIntent.putExtra("kuwetaID", selectedKuweta.id);
                AfterLogin.this.startActivity(myIntent);
            }
        });
        settingsButton = (LinearLayout) findViewById(R.id.przycisk_ustawienia_i_konfiguracja);
        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, KuwetaUstawienia.class);
                myIntent.putExtra("kuwetaID", selectedKuweta.id);
                myIntent.putExtra("kuwetaNazwa",selectedKuweta.name);
                myIntent.putExtra("kuwetaSerialID",selectedKuweta.serialId);
                AfterLogin.this.startActivityForResult(myIntent,1);
            }
        });
        serialIdText = (TextView) findViewById(R.id.kuweta_serial_id);

        progressLayout = (LinearLayout) findViewById(R.id.zadanie_progress);
        controlLayout = (LinearLayout) findViewById(R.id.kuweta_sterowanie);
        noKuwetaLayout = (LinearLayout) findViewById(R.id.brak_kuwety);
        kuwetaListLayout = (LinearLayout) findViewById(R.id.lista_kuwet);

        refreshButton = (Button) findViewById(R.id.odswiez_liste_kuwet);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshKuwetyList();
            }
        });

        addButton = (Button) findViewById(R.id.dodaj_kuwete);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myIntent = new Intent(AfterLogin.this, KuwetaDodaj.class);
                AfterLogin.this.startActivity(myIntent);
                closeMenu();
            }
        });

        Toolbar toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        setSupportActionBar(toolbar);

        if(getSupportActionBar()!= null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        showAppVersionInfo();
        // The list request starts before the socket task. ServerTask uses THREAD_POOL_EXECUTOR so
        // its background work neither waits in nor holds the default serial AsyncTask queue.
        refreshKuwetyList();
        serverTask = new ServerTask();
        serverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public void onCancel() {

    }

    @Override
    @SuppressLint("RestrictedApi")
    public void onResult(Result result) {

        AlertDialog.Builder builder;

        if(result.success){
            try {
                JSONObject reader = new JSONObject(result.message);
                Boolean resultStatus = reader.getBoolean("status");

                if(resultStatus){
                    // Cleared only once status is true, so an error response leaves the current
                    // list in place.
                    kuwetaItems.clear();

                    JSONArray kuwetyArray = reader.getJSONArray("kuwety");
                    for(Integer i=0;i<kuwetyArray.length();i++){
                        JSONObject kuwetaObjValue = kuwetyArray.getJSONObject(i);

                        KuwetaItem item = new KuwetaItem();
                        item.id = kuwetaObjValue.getString("id");
                        item.serialId = kuwetaObjValue.getString("serialID");
                        item.status = kuwetaObjValue.getInt("status");
                        item.name = kuwetaObjValue.getString("nazwa");
                        // An empty name is replaced by the serial, so every row and header has a
                        // label.
                        if(item.name.isEmpty()){
                            item.name = item.serialId;
                        }
                        kuwetaItems.add(item);
                    }
                    // List.sort exists only from API 24 (N); on older devices the server order is
                    // kept.
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        kuwetaItems.sort(new StatusComparator());
                    }
                }
                else{
                    Integer code = reader.getInt("kod");
                    if(code != 0){
                        String errorMessage = reader.getString("message");
                        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
                        builder.setTitle(R.string.blad)
                                .setMessage(errorMessage)
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        updateControlVisibility(false);
                        return;
                    }
                }
                updateKuwetaView();

            } catch (JSONException e) {
                // Missing keys or malformed JSON end here, with a parse-error dialog and the
                // control panel shown.
                String errorMessage = getString(R.string.blad_parsowania_odpowiedzi_serwera);
                builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
                builder.setTitle(R.string.blad)
                        .setMessage(errorMessage)
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
                updateControlVisibility(false);
            }
        }
        else{
            // A failed request shows its own message in the dialog.
            builder = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.myDialog));
            builder.setTitle(R.string.blad)
                    .setMessage(result.message)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            updateControlVisibility(false);
        }
    }

    /**
     * Starts the launcher home screen as a new task; this activity stays alive in the background.
     */
    public void navigateHome(){
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(startMain);
    }

    @Override
    protected void onDestroy() {
        stopService(new Intent(this, StatusService.class));
        serverTask.cancel(true);
        if (connection != null) {
            connection.close();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onSerialClicked(String serialId){
        for(int i=0;i<kuwetaItems.size();i++){
            if(kuwetaItems.get(i).serialId.equals(serialId)){
                selectedKuweta = kuwetaItems.get(i);
                updateKuwetaButtons();
                String naglowek = selectedKuweta.name;
                if(selectedKuweta.status != 1){
                    naglowek = "[OFFLINE] "+naglowek;
                }
                serialIdText.setText(naglowek);
                progressLayout.setVisibility(View.GONE);
                noKuwetaLayout.setVisibility(View.GONE);

                kuwetaListLayout.setVisibility(View.GONE);
                updateControlVisibility(false);
                break;
            }
        }
    }
}
