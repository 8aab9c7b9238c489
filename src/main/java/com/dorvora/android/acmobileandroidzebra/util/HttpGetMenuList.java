/*
 * Fetches a per-user menu as JSON from the campus server, parses it into a RootObject, and turns
 * its organizations into ImageItem tiles whose icons download in the background. It also fills an
 * Android options menu from parsed MenuObject arrays. fetchMenuList does the HTTP GET and records
 * the last non-empty result in the static fields menuJson, menuFileName, currentAccount and
 * currentMenu. It also writes the raw JSON to a private cache file whose name is stored in the
 * "account_menu" preferences. loadCachedMenu reads that cache back and falls back to the bundled
 * not-logged-in asset; both paths end in buildMenuItems, whose result is assigned to
 * ACMobileApplication.itemList.
 */
package com.dorvora.android.acmobileandroidzebra.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.TrafficStats;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemType;
import com.dorvora.android.acmobileandroidzebra.enumtype.MenuItemWebType;
import com.dorvora.android.acmobileandroidzebra.exception.InvalidAccountException;
import com.dorvora.android.acmobileandroidzebra.item.AccountCredentials;
import com.dorvora.android.acmobileandroidzebra.item.ImageItem;
import com.dorvora.android.acmobileandroidzebra.item.MenuObject;
import com.dorvora.android.acmobileandroidzebra.item.Organization;
import com.dorvora.android.acmobileandroidzebra.item.RootObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONException;

import app.auth.AccountStore;

public class HttpGetMenuList {

    /**
     * Raw JSON text of the last fetched menu that had at least one organization; stays empty until
     * such a fetch succeeds.
     */
    private static String menuJson = "";
    /**
     * Cache file name for that same fetch, of the form "menu-<user>.txt".
     */
    private static String menuFileName = "";
    /**
     * Account whose menu is held in menuJson; updated together with the two fields above.
     */
    private static AccountCredentials currentAccount;
    //タイムアウト時間(ms)
    private static int timeoutMillis = 4000;
    /**
     * Parsed result of the most recent fetchMenuList call; reset to null at the start of each call
     * and left null when the request fails, cannot be parsed or has no organizations.
     */
    public static RootObject currentMenu;
    /**
     * Number of secondary-menu entries added by the previous populateMenu call; read on the next
     * call before the community submenu is rebuilt.
     */
    private static int count;

    /**
     * Thrown when the menu request returns any HTTP status other than 200; errorCode holds that
     * status, for example 404.
     */
    public static class ServerException extends Exception {
        public int errorCode;

        public ServerException(int errorCode) {
            this.errorCode = errorCode;
        }
    }

    /**
     * Thrown when the response body cannot be parsed as menu JSON.
     */
    public static class DataInvalidException extends Exception {}

    /**
     * Package-private accessors for the state left by the last fetch that returned a non-empty
     * menu.
     */
    static String getMenuFileName() {
        return menuFileName;
    }

    static String getMenuJson() {
        return menuJson;
    }

    static AccountCredentials getCurrentAccount() {
        return currentAccount;
    }

    // bitmap保存
    static void saveBitmap(Context context, Bitmap bmp, String filename) {
        // ファイルの作成
        writeBitmapFile(context, bmp, filename);
    }

    /**
     * Starts a download of the item's icon from its URL. When the bitmap is ready it is saved to
     * internal storage under the item's description, such as "abc.jpg". On completion a non-null
     * bitmap replaces the placeholder image the item was built with. Failures are ignored, so the
     * item keeps its default image.
     */
    private static void downloadMenuIcon(Context context, final ImageItem item) {
        new BitmapDownloadTask(new BitmapDownloadTask.Callback() {

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(Bitmap bmp) {
                if (bmp == null) return;
                item.setImage(bmp);
            }

            @Override
            public void onBitmapReady(Bitmap bmp) {
                HttpGetMenuList.saveBitmap(context, bmp, item.getDescription());
            }

            @Override
            public void onFailure(Exception ex) {
            }

        }).execute(item.getUrl());
    }

    // assetsからJSONを読み込む
    public static RootObject readMenuFromAssets(Context context, String filename) {
        // Reads the whole asset into one buffer sized by available(), relying on a single read to
        // fill it, then decodes it with the platform default charset and parses it. Returns null
        // on an I/O or JSON error, which buildMenuItems turns into an empty tile list.
        AssetManager am = context.getResources().getAssets();
        try {
            InputStream is = am.open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            String json = new String(buffer);
            RootObject root = MenuParser.parseRootObject(context, json);
            return root;
        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        } catch (JSONException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Starts one download per item, in list order.
     */
    private static void downloadMenuIcons(Context context, ArrayList<ImageItem> items) {
        for (ImageItem item : items) {
            downloadMenuIcon(context, item);
        }
    }

    /**
     * JSONファイルをサーバーから取得する
     */
    public static RootObject fetchMenuList(Context context, AccountCredentials account) throws DataInvalidException, ServerException, IOException {

        // Cleared first so that a thrown exception or an empty menu leaves currentMenu null for
        // callers reading the static field.
        currentMenu = null;

        // With no account no request is made, and the tile list is rebuilt from the null menu,
        // which empties it.
        if (account != null) {

            // User name and auth token are URL-encoded into the query; device and v are fixed
            // parameters.
            String url = CampusUtils.aircampUrl + "/menu/item?u=" + Uri.encode(account.getUser()) + "&a=" + Uri.encode(account.getAuthToken()) + "&device=android&v=3";
            AppLog.debug(url);

            URL urlUrlConnection;
            HttpURLConnection httpUrlConnection = null;

            try {
                // Tags socket traffic from this thread so it is attributed in network usage
                // statistics.
                TrafficStats.setThreadStatsTag(1001);
                urlUrlConnection = new URL(url);
                httpUrlConnection = (HttpURLConnection) urlUrlConnection.openConnection();
                //タイムアウト
                httpUrlConnection.setConnectTimeout(timeoutMillis);
                // Connect and read timeouts are each 4000 ms, so a stalled server surfaces as an
                // IOException (a SocketTimeoutException) rather than blocking.
                httpUrlConnection.setReadTimeout(timeoutMillis);
                httpUrlConnection.connect();

                int nStatus = httpUrlConnection.getResponseCode();
                // Any non-200 status ends the call with a ServerException; 404 is only logged with
                // a different message. The finally block still disconnects.
                if (nStatus != 200) {
                    switch (nStatus) {
                        case 404:
                            AppLog.error("getMenuList 404 Error: " + url);
                            throw new ServerException(nStatus);
                        default:
                            AppLog.error("getMenuList " + nStatus + " Error: " + url);
                            throw new ServerException(nStatus);
                    }
                }

                BufferedReader httpRequestBufferedReader = new BufferedReader(new InputStreamReader(httpUrlConnection.getInputStream()));
                String line;
                String lines = "";

                StringBuilder stringBuilder = new StringBuilder();
                // Each line is re-joined with "\n", so the stored text keeps the response's line
                // breaks plus a trailing newline.
                while ((line = httpRequestBufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                    stringBuilder.append("\n");
                }
                httpRequestBufferedReader.close();
                lines = stringBuilder.toString();

                try {
                    // Parse failures become DataInvalidException so callers can tell malformed
                    // data from network errors.
                    currentMenu = MenuParser.parseRootObject(context, lines);
                } catch (JSONException e) {
                    AppLog.errorThrowable("FileOutputStream:メニュー書式エラー:" + e.getMessage(), e);
                    throw new DataInvalidException();
                }

                // Only a menu with at least one organization updates the shared state and the
                // cache; an empty one is discarded, so an earlier cache file is not overwritten.
                if (currentMenu != null && currentMenu.getData().length != 0) {
                    // Example: user "u1" gives cache file "menu-u1.txt" and preference key
                    // "u1_FileName".
                    final String newFileName = "menu-" + account.getUser() + ".txt";
                    final String newJson = lines;
                    final String newUser = account.getUser();
                    menuJson = lines;
                    menuFileName = newFileName;
                    currentAccount = account;

                    // The cache write runs off the calling thread. It uses the values captured
                    // at this point, not the static fields as they are when it runs.
                    new Thread() {
                        @Override
                        public void run() {
                            // Writes the JSON to app-private storage, then records the file name
                            // under "<user>_FileName" so loadCachedMenu can find it. An I/O error
                            // is only logged, and it leaves any previously stored file name in
                            // place.
                            try {
                                //キャッシュ保存
                                FileOutputStream fileOutputStream =
                                        context.openFileOutput(newFileName, Context.MODE_PRIVATE);
                                BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
                                bw.write(newJson);
                                bw.flush();
                                bw.close();

                                SharedPreferences sharedPref = context.getSharedPreferences("account_menu", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPref.edit();
                                editor.putString(newUser + "_FileName", newFileName);
                                editor.apply();
                            } catch (IOException e) {
                                AppLog.debug("FileOutputStream_メニューファイル作成エラー");
                            }
                        }
                    }.start();
                } else {
                    currentMenu = null;
                }
            } catch (IOException e) {
                // I/O failures are logged and rethrown, so itemList is not rebuilt for this call.
                AppLog.errorThrowable(e.getMessage(), e);
                throw e;
            } finally {
                try {
                    // Disconnect runs on every path once a connection object exists, including
                    // after ServerException and DataInvalidException.
                    if (httpUrlConnection != null)
                        httpUrlConnection.disconnect();
                } catch (Exception e) {
                    AppLog.errorThrowable("getMenuList " + e.getMessage(), e);
                }
            }
        }

        // Reached after a success, an empty menu, or a null account; the tile list is rebuilt from
        // whatever currentMenu now holds.
        ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, HttpGetMenuList.currentMenu);
        return currentMenu;
    }

    /**
     * キャッシュのロード
     *
     * @param userId
     * @param context
     */
    public static RootObject loadCachedMenu(String userId, Context context) {
        // Loads the menu for userId from the cache file named in the "account_menu" preferences
        // and rebuilds ACMobileApplication.itemList from it. An empty file, or any exception while
        // opening, reading or parsing, falls back to the bundled "menu-not_login.json" asset.
        RootObject root;
        SharedPreferences sharedPref = context.getSharedPreferences("account_menu", Context.MODE_PRIVATE);
        if (userId != null) {
            String menuFileName = sharedPref.getString(userId + "_FileName", "");
            try {
                FileInputStream fileInputStream = context.openFileInput(menuFileName);
                BufferedReader bufferedReader = new BufferedReader(
                        new InputStreamReader(fileInputStream));
                // Only the first line of the file is passed to the parser; since fetchMenuList
                // stores the response with its line breaks, a menu the server sent over several
                // lines is read only up to its first line break.
                String st = bufferedReader.readLine();
                bufferedReader.close();

                if (st != null) {
                    root = MenuParser.parseRootObject(context, st);
                    ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
                } else {
                    root = readMenuFromAssets(context, "menu-not_login.json");
                    ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
                }
            } catch (Exception e) {
                AppLog.errorThrowable(e.getMessage(), e);
                root = readMenuFromAssets(context, "menu-not_login.json");
                ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
            }
        } else {
            // アプリのアカウントの読み込み
            try {
                // With no userId the saved account is looked up, but both branches of the
                // file-name check and the InvalidAccountException handler load the bundled
                // not-logged-in menu.
                String accountUserId = AccountStore.loadSavedAccount(context).getId();
                String fileName = sharedPref.getString(accountUserId + "_FileName", "");
                if (!fileName.equals("")) {
                    root = readMenuFromAssets(context, "menu-not_login.json");
                    ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
                } else {
                    root = readMenuFromAssets(context, "menu-not_login.json");
                    ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
                }
            } catch (InvalidAccountException e) {
                AppLog.errorThrowable(e.getMessage(), e);
                root = readMenuFromAssets(context, "menu-not_login.json");
                ACMobileApplication.itemList = HttpGetMenuList.buildMenuItems(context, root);
            }
        }
        return root;
    }

    /**
     * オブジェクトのJSONを取得しメニュー画面のインデックスを作成する
     *
     * @param root JSON Objects
     * @return list
     */
    public static ArrayList<ImageItem> buildMenuItems(Context context, RootObject root) {
        // Builds one tile per organization in array order, so sortOrder equals the array index. A
        // null root or an empty data array yields an empty list.
        ArrayList<ImageItem> items = new ArrayList<>();

        // モデルの作成
        if (root != null) {
            Organization[] organizations = root.getData();
            if (organizations.length > 0) {
                for (int i = 0; i < organizations.length; i++) {
                    ImageItem item = new ImageItem();
                    item.setName(organizations[i].getName());
                    item.setPosition(organizations[i].getOrg());
                    item.setSortOrder(i);
                    item.setTag(organizations[i].getPortalUrl());
                    // ネットから取得
                    if (organizations[i].getUsePortal()) {
                        item.setUrl(organizations[i].getImageUrl());
                    } else {
                        String url = "http://www.campus.example/ac3/images/program/" + organizations[i].getOrg() + ".png";
                        item.setUrl(url);
                    }
                    // The description doubles as the file name the downloaded icon is saved under;
                    // writeBitmapFile stores PNG bytes even though the name ends in ".jpg".
                    item.setDescription(organizations[i].getOrg() + ".jpg");
                    // デフォルト値
                    Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.bbt);
                    item.setImage(bmp);
                    items.add(item);
                }
            }
        }
        // 画像
        downloadMenuIcons(context, items);
        return items;
    }


    // メニューの作成
    public static void populateMenu(Menu menu, MenuObject[] mainMenu, MenuObject[] secondaryMenu, MenuObject[] tertiaryMenu, Context context, Resources res) {
        // Fills the menu from three MenuObject arrays. Main entries only pick the home and
        // settings targets, and secondary entries become items of the community submenu. Tertiary
        // entries fill the support and settings submenus, ending with a logout item. Each item ID
        // is removed before it is added, so a repeated call replaces entries instead of
        // duplicating them.
        if (mainMenu != null && mainMenu.length > 0) {
            // Local to this block; the check after the block reads the static field count, not
            // this variable.
            int count = 0;
            for (MenuObject item : mainMenu) {
                String type = item.getType();
                String webType = item.getWebtype();
                if (type.equals(MenuItemType.web.toString())) {
                    if (webType.equals(MenuItemWebType.air_search.toString())) {
                        // The first web item of type air_search becomes homeMenu, and each later
                        // one overwrites settingsMenu; with three such items, the first is home
                        // and the third ends up as settings.
                        if (count == 0) {
                            ACMobileApplication.homeMenu = item;
                            count++;
                        } else {
                            ACMobileApplication.settingsMenu = item;
                        }
                    }
                    webType.equals(MenuItemWebType.push_notification_list.toString());
                }
            }
        }

        // The static count holds the number of secondary entries from the previous call. After two
        // prior entries, for example, IDs CODE_UPLOAD and CODE_UPLOAD+1 are removed from the
        // rebuilt submenu, and then the community group is hidden.
        if (count > 0) {
            menu.removeItem(RequestCodes.CODE_DOWNLOAD);
            SubMenu topChannelMenu = menu.addSubMenu(R.id.communityList, RequestCodes.CODE_DOWNLOAD, RequestCodes.CODE_DOWNLOAD, R.string.title_community);
            for (int i = 0; i < count; i++) {
                topChannelMenu.removeItem(RequestCodes.CODE_UPLOAD + i);
            }
            menu.setGroupVisible(R.id.communityList, false);
        }

        if (secondaryMenu != null && secondaryMenu.length > 0) {
            int ii = 0;
            // A non-empty secondary list makes the community group visible again and recreates its
            // submenu.
            menu.setGroupVisible(R.id.communityList, true);
            menu.removeItem(RequestCodes.CODE_DOWNLOAD);
            SubMenu topChannelMenu = menu.addSubMenu(R.id.communityList, RequestCodes.CODE_DOWNLOAD, RequestCodes.CODE_DOWNLOAD, R.string.title_community);

            for (int i = 0; i < secondaryMenu.length; i++) {
                MenuObject item = secondaryMenu[i];
                String type = item.getType();
                String webType = item.getWebtype();
                String name = item.getName();
                // Both the ID and the order run from CODE_UPLOAD upward, so the item ID minus
                // CODE_UPLOAD equals the array index.
                MenuItem menuItem = topChannelMenu.add(R.id.communityList, RequestCodes.CODE_UPLOAD + i, RequestCodes.CODE_UPLOAD + i, name);
                ii = i;
            }
            // Leaves count equal to secondaryMenu.length for the next call; three entries give 3.
            count = ii + 1;
        }

        if (tertiaryMenu != null && tertiaryMenu.length > 0) {

            // The support and settings submenus are recreated only when tertiary entries exist;
            // otherwise the existing ones are left as they are.
            menu.removeItem(RequestCodes.CODE_SEARCH);
            SubMenu supportMenu = menu.addSubMenu(R.id.supportList, RequestCodes.CODE_SEARCH, RequestCodes.CODE_SEARCH, context.getResources().getString(R.string.Support));
            menu.removeItem(RequestCodes.CODE_FORUM);
            SubMenu settingsMenu = menu.addSubMenu(R.id.settingsList, RequestCodes.CODE_FORUM, RequestCodes.CODE_FORUM, context.getResources().getString(R.string.Settings));

            boolean hasSupport = false;

            for (int i = 0; i < tertiaryMenu.length; i++) {
                MenuObject item = tertiaryMenu[i];
                String type = item.getType();
                String webType = item.getWebtype();
                String name = item.getName();
                // Reset for each entry so an intent is attached only to an item created in this
                // iteration.
                MenuItem menuItem = null;

                // 項目を作成する
                if (type.equals(MenuItemType.web.toString())) {

                    // Information and support entries share the ID CODE_SEARCH_RESULT and the
                    // system-info label; hasSupport limits support entries to the first one.
                    if(webType.equals(MenuItemWebType.information.toString())) {
                        // メニュー項目を作成
                        menu.removeItem(RequestCodes.CODE_SEARCH_RESULT);
                        menuItem = supportMenu.add(R.id.supportList, RequestCodes.CODE_SEARCH_RESULT, RequestCodes.CODE_SEARCH_RESULT, R.string.menu_list_systemInfo);
                    }

                    if (webType.equals(MenuItemWebType.browser.toString())) {
                        menu.removeItem(RequestCodes.CODE_SEARCH_FILTER);
                        menuItem = supportMenu.add(R.id.supportList, RequestCodes.CODE_SEARCH_FILTER, RequestCodes.CODE_SEARCH_FILTER, R.string.menu_list_bbtSupport);
                    }

                    if (webType.equals(MenuItemWebType.account_form.toString())) {
                        menu.removeItem(RequestCodes.CODE_FORUM_POST);
                        menuItem = settingsMenu.add(R.id.settingsList, RequestCodes.CODE_FORUM_POST, RequestCodes.CODE_FORUM_POST, R.string.account_form);
                    }

                    if (webType.equals(MenuItemWebType.support.toString()) && !hasSupport) {
                        menu.removeItem(RequestCodes.CODE_SEARCH_RESULT);
                        menuItem = supportMenu.add(R.id.supportList, RequestCodes.CODE_SEARCH_RESULT, RequestCodes.CODE_SEARCH_RESULT, R.string.menu_list_systemInfo);
                        hasSupport = true;
                    }

                    // Every web entry gets a view intent for its URL, but it is attached only when
                    // one of the four web types above created an item.
                    Uri webpage = Uri.parse(item.getUrl());
                    Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                    if (menuItem != null) {
                        menuItem.setIntent(intent);
                    }

                } else if (type.equals(MenuItemType.mail.toString())) {

                    // Mail entries add an Inquiries item with no intent attached.
                    menu.removeItem(RequestCodes.CODE_VIDEO_PAUSE);
                    supportMenu.add(R.id.supportList, RequestCodes.CODE_VIDEO_PAUSE, RequestCodes.CODE_VIDEO_PAUSE, R.string.Inquiries);

                } else if (type.equals(MenuItemType.tool.toString())) {
                    // Tool entries with a URL become the calendar item when the name matches
                    // exactly, otherwise the identification item, and both open the URL. Tool
                    // entries without a URL become a plain settings item.
                    if (StringUtil.isNotEmpty(item.getUrl())) {
                        if ("カレンダー同期設定".equals(item.getName())) {
                            menu.removeItem(RequestCodes.CODE_QUIZ);
                            menuItem = settingsMenu.add(R.id.settingsList, RequestCodes.CODE_QUIZ, RequestCodes.CODE_QUIZ, R.string.menu_list_calendar);
                            Uri webpage = Uri.parse(item.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            menuItem.setIntent(intent);
                        } else {
                            menu.removeItem(RequestCodes.CODE_FORUM_REPLY);
                            menuItem = settingsMenu.add(R.id.settingsList, RequestCodes.CODE_FORUM_REPLY, RequestCodes.CODE_FORUM_REPLY, R.string.menu_list_identification);
                            Uri webpage = Uri.parse(item.getUrl());
                            Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                            menuItem.setIntent(intent);
                        }
                    } else {
                        menu.removeItem(RequestCodes.CODE_NOTICE);
                        menuItem = settingsMenu.add(R.id.settingsList, RequestCodes.CODE_NOTICE, RequestCodes.CODE_NOTICE, R.string.menu_list_setting);
                    }
                }


            }

            // Logout is appended last to the settings submenu whenever tertiary entries exist.
            menu.removeItem(RequestCodes.CODE_REPORT);
            MenuItem logoutMenu =  settingsMenu.add(R.id.settingsList, RequestCodes.CODE_REPORT, RequestCodes.CODE_REPORT, context.getResources().getString(R.string.logout));
        }
    }

    // pngに変換し、保存
    private static void writeBitmapFile(Context context, Bitmap bitmap, String filename) {
        try {
            ByteArrayOutputStream bitmapBuffer = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value of 100 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, bitmapBuffer);
            byte[] bitmapdata = bitmapBuffer.toByteArray();

            String path = context.getFilesDir().getPath();
            File file = new File(path, filename);
            String basePath = new File(path).getCanonicalPath();
            // Rejects names that resolve outside the files directory after canonicalization, such
            // as "../x.jpg"; it logs the name and writes nothing.
            if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                AppLog.error("writeBitmapFile invalid file name: " + filename);
                return;
            }
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(bitmapdata);
            fos.close();
        } catch (MalformedURLException e) {
            AppLog.errorThrowable(e.getMessage(), e);

        } catch (IOException e) {
            AppLog.errorThrowable(e.getMessage(), e);
        }
    }
}
