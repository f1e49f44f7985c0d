/*
 * Lets the user pick an image or take a photo, uploads the file to the server with a progress
 * overlay, and reacts to the JSON reply. SelPic or Camera must run first: they store the calling
 * activity, the view group for the overlay and the action in static fields. onActivityResult,
 * which the host activity has to forward, reads those fields back when the result arrives. Each
 * chosen file goes to Upload, which builds the request URL and handles progress and completion
 * messages from UploadData. Because the state is static, starting a new request before the
 * previous result arrives overwrites it.
 */
package onez.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;

import onez.common.Onez;
import onez.common.UploadData;
import onez.dingwei.MultiImageChooserActivity;
import onez.dingwei.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoUpload{
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult: 1 marks a
     * camera result and 2 a picker result.
     */
    public static final int PHOTO_REQUEST_CODE = 1;
    public static final int PICTURE_REQUEST_CODE = 2;
    private static Activity activity;
    private static ViewGroup group;
    /**
     * Path the camera is asked to write to. Camera sets it and the PHOTO_REQUEST_CODE branch reads
     * it back, since that branch never looks at the returned Intent.
     */
    private static String photoFile = "";
    /**
     * Upload appends this server action after "submit-". The value "me&type=avatar" also turns on
     * the avatar handling in both the picker request and the reply.
     */
    private static String action = "";

    /*
     * 开始上传图片
     */
    public static void SelPic(Activity win,ViewGroup g,String act){
        Onez.Log("SelPic:"+act);

        activity = win;
        group = g;
        action = act;

        Intent intent = new Intent(win, MultiImageChooserActivity.class);
        // One image per pick. Width and height stay 0 except for the avatar action, which asks the
        // picker for 100 by 100.
        int maxImageCount = 1;
        int width = 0, height = 0;
        int quality = 100;

        //需要截取特别大小的图片
        if(act.equals("me&type=avatar")){
            width = 100;
            height = 100;
        }

        intent.putExtra("MAX_IMAGES", maxImageCount);
        intent.putExtra("WIDTH", width);
        intent.putExtra("HEIGHT", height);
        intent.putExtra("QUALITY", quality);
        win.startActivityForResult(intent, PICTURE_REQUEST_CODE);
    }

    /*
     * 摄像头拍照
     */
    public static void Camera(Activity win,ViewGroup g,String act){
        Onez.Log("SelPic:"+act);

        activity = win;
        group = g;
        action = act;

        Intent takePictureFromCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A random name under Onez.DataPath gives each capture its own file. The camera app writes
        // the image to this Uri.
        photoFile = Onez.DataPath + Onez.Random() + ".jpg";
        File out = new File(photoFile);
        Uri uri = Uri.fromFile(out);
        takePictureFromCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        win.startActivityForResult(takePictureFromCameraIntent,
                PHOTO_REQUEST_CODE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.e("onActivityResult", "requestCode:" + requestCode + ", resultCode:" + resultCode);
        if (requestCode == PHOTO_REQUEST_CODE) {
            // The camera branch ignores resultCode and checks that the file exists instead, so a
            // capture that wrote nothing uploads nothing.
            String fileSrc = photoFile;
            Log.d("PHOTO_REQUEST_CODE", fileSrc);

            File file = new File(fileSrc);
            if (file.exists()) {
                PhotoUpload.Upload(fileSrc);
            }
        }
        else if (requestCode == PICTURE_REQUEST_CODE) {
            if (resultCode != Activity.RESULT_OK)
                return;

            if (data != null) {
                // The picker returns URI strings. Each one is turned into a File through
                // java.net.URI so that its absolute path can be uploaded; a malformed entry is
                // logged and skipped, and the rest continue.
                ArrayList<String> pictures = data
                        .getStringArrayListExtra("MULTIPLEFILENAMES");
                for (int i = 0; i < pictures.size(); i++) {
                    try {
                        URI uri = new URI(pictures.get(i));
                        File f = new File(uri);
                        PhotoUpload.Upload(f.getAbsolutePath());
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
	private static void Upload(String filename){
        Loading.show(group, activity.getLayoutInflater(),"正在上传...");
        // Example: the action "me&type=avatar" yields "...&action=submit-me&type=avatar&udid=...",
        // so the text after "&" becomes its own query parameter. The URL goes into the shared
        // static Onez.uploadUrl and is not passed to UploadData.
        Onez.uploadUrl = Onez.homepage+"/onez.php?comid="+Onez.comid+"&action=submit-"+action+"&udid="+Onez.udid;
        new UploadData(new Handler() {
            @SuppressWarnings("deprecation")
			@Override
            public void handleMessage(Message msg) {
                // A message with what 1 carries the upload percentage for the overlay text. A
                // message with what 2 carries the server's response body under "data" and closes
                // the overlay.
                if (msg.what == 1) {
                    int progress = msg.getData().getInt("progress");
                    Loading.text("正在上传头像..."+progress+"%");
                } else if (msg.what == 2) {
                    String data = msg.getData().getString("data");
                    Loading.hide();
                    try {
                        JSONObject json = new JSONObject(data);
                        // On "success", that message is shown. For the avatar action, the new
                        // picurl is also loaded into R.id.avatar, saved to preferences through
                        // Onez.editor, and copied into the cached user for Onez.uid if there is
                        // one.
                        if(json.has("success")){
                            Toast.makeText(activity, json.getString("success"), Toast.LENGTH_SHORT).show();

                            if(action.equals("me&type=avatar")){
                                ImageView imgView = (ImageView)activity.findViewById(R.id.avatar);
                                String picurl = Onez.getStr(json, "picurl");
                                Onez.SetImageUrl(imgView,picurl,0,0);
                                Onez.me.avatar = picurl;
                                Onez.editor.putString("avatar", Onez.me.avatar);
                                Onez.editor.commit();
                                Onez.userinfo u = Onez.users.get(Onez.uid);
                                if(u!=null){
                                    u.avatar = picurl;
                                    Onez.users.put(Onez.uid, u);
                                }
                            }
                        }
                        else if(json.has("error")) {
                            Toast.makeText(activity, json.getString("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        // A response that is not valid JSON is shown to the user as-is.
                        e.printStackTrace();
                        Toast.makeText(activity, data, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }).execute(filename);
    }
}
