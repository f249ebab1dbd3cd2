/*
 * Bridges two Cordova actions to Android. makeDeeplink opens a URL in another app and falls back
 * to the store page for a package. firebaseAnalytics logs an event built from a flat list holding
 * a name followed by key/value pairs. execute picks the action by name and reads arguments from
 * the first element of the args array. pluginInitialize must run before any event is logged,
 * because it sets the shared analytics instance.
 */
package android.nativeaction;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class CordovaNativeactionPlugin extends CordovaPlugin {

    /**
     * Set once in pluginInitialize and used for every logged event.
     */
    private FirebaseAnalytics mFirebaseAnalytics;



    @Override
    protected void pluginInitialize() {
      mFirebaseAnalytics = FirebaseAnalytics.getInstance(cordova.getActivity().getApplicationContext());
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
        // Arguments arrive as one nested array: element 0 is the URL and element 1 is the package
        // name.
        if (action.equals("makeDeeplink")) {
            this.makeDeeplink(
                ((JSONArray)data.get(0)).getString(0), // APPLICATION URL
                ((JSONArray)data.get(0)).getString(1), // PACKAGE NAME
                callbackContext
            );
            return true;
        } else if (action.equals("firebaseAnalytics")) {
            int nPair = ((JSONArray)data.get(0)).length();
            // With fewer than two entries there is no key to log, so the action is reported as not
            // handled.
            if (nPair < 2) {
                return false;
            }

            String name = ((JSONArray)data.get(0)).getString(0);

            Bundle bundle = new Bundle();
            // Keys sit at odd positions, and each value is read from the slot right after its key.
            for(int i = 1; i < nPair; i = i + 2 ) {
                String key = ((JSONArray)data.get(0)).getString(i);
                String value = ((JSONArray)data.get(0)).getString(i + 1);
                if(key.equals("pageName")){
                    // Split long page names into 100-character chunks across several parameters
                    String[] pageNames = substring100(value);
                    // Five parameters hold up to 500 characters. For example, a 250-character name
                    // gives chunks of 100, 100 and 50 characters, then empty strings for the last
                    // two; text past 500 characters is dropped.
                    bundle.putString("pageName", pageNames[0]);
                    pageNames = substring100(pageNames[1]);
                    bundle.putString("pageNameTow", pageNames[0]);
                    pageNames = substring100(pageNames[1]);
                    bundle.putString("pageNameThree", pageNames[0]);
                    pageNames = substring100(pageNames[1]);
                    bundle.putString("pageNameFour", pageNames[0]);
                    pageNames = substring100(pageNames[1]);
                    bundle.putString("pageNameFive", pageNames[0]);
                }  else {
                    bundle.putString(key, value);
                }
            }
            firebaseAnalytics(name, bundle);
            return true;
        }

        return false;
    }

    /**
     * Returns the first 100 characters and the rest, using empty strings for missing parts, so
     * repeated calls walk a string one chunk at a time.
     */
    private String[] substring100(String data) {
        if (data.length() == 0) {
            return new String[]{"", ""};
        }
        else if (data.length() <= 100) {
            return new String[]{data, ""};
        }
        else if (data.length() > 100) {
            return new String[]{data.substring(0, 100), data.substring(100)};
        }
        return new String[]{"", ""};
    }

    private void firebaseAnalytics(String key, Bundle bundle) {
        mFirebaseAnalytics.logEvent(key, bundle);
    }

    private void  makeDeeplink(String uri, String pName, CallbackContext callbackContext) {
        // If no app handles the URL, the package's store page is tried instead; the callback
        // reports success either way.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            cordova.getActivity().startActivity(intent);
        } catch (ActivityNotFoundException e) {
            openApplicationMarket(pName);
        }
        callbackContext.success();
    }

    private void openApplicationMarket(String pName){
        // A market: link needs a store app; any failure falls back to the same page over https.
        String url = "market://details?id="+pName;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            cordova.getActivity().startActivity(intent);
        } catch (Exception e) {
            openLinkBySystem(pName);
        }
    }
    private void openLinkBySystem(String pName){
        String url = "https://play.google.com/store/apps/details?id="+pName;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        cordova.getActivity().startActivity(intent);
    }

}
