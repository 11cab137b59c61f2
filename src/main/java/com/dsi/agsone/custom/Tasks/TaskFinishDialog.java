/*
 * Builds and shows the dialog for finishing the server's active task. A comment box, a photo
 * button and a sign button are inserted into the task_register layout, and Save writes the comment
 * and completes the task. The photo button hands a FileProvider URI to the camera app through
 * startActivityForResult, and the target file is kept in the static photoFile. Signing opens a
 * second dialog with a SignatureView; the result is previewed as an ImageView in the main layout
 * and saved as a PNG in the cache directory, which the active task's fileSignImage then points to.
 * Save checks these two inputs against the task's bRequiredImages and bRequiredSign flags before
 * completing.
 */
package com.dsi.agsone.custom.Tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.custom.GUI.EditText_Ext;
import com.dsi.agsone.custom.GUI.SignatureView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class TaskFinishDialog {

    /**
     * Static so the static Close can cancel it; each Initialize call replaces it with a new
     * dialog.
     */
    public static Dialog initialDialog;
    /**
     * Static: holds the file created for the latest camera capture and is set by the photo button
     * before the camera starts.
     */
    public static File photoFile;
    ServerManager m_objServer;
    /**
     * Set in Initialize and used later by the signature handler to add or find the preview
     * ImageView, so Initialize must run before any signing.
     */
    LinearLayout dialogLayout = null;
    /**
     * Fixed view ID given to the signature preview, so a second signing finds and reuses the same
     * ImageView instead of adding another.
     */
    static final int SIGN_VIEW_ID_START = 7900;


    /**
     * Reads the title, and on Save the flags and state, of m_objServer's active task, so an active
     * task must be set before this is called. Every addView here uses index getChildCount()-1,
     * which places the new view just before the layout's current last child. Because the comment
     * box, the button row and the separator are added in that order, they appear in that order
     * above that last child.
     */
    public void Initialize(ServerManager server){
        m_objServer = server;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.task_register);
        initialDialog.setTitle(m_objServer.GetActiveTask().GetCafValue("Title"));
        // The title view from android.R.id.title is allowed to wrap, so long task titles spread
        // over several lines instead of one.
        TextView titelView = initialDialog.findViewById(android.R.id.title);
        titelView.setSingleLine(false);
        titelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        titelView.setGravity(Gravity.CENTER);

        dialogLayout= initialDialog.findViewById(R.id.mainLayout);
        dialogLayout.setGravity(Gravity.CENTER);
        Button btn_Save =  initialDialog.findViewById(R.id.btn_taskSave);
        btn_Save.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_Save.setText(R.string.Save);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(40,50,40,20);

        EditText_Ext edtTxtCommentTaskFinish = new EditText_Ext(Globals.activity);
        edtTxtCommentTaskFinish.setLines(3);
        edtTxtCommentTaskFinish.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        edtTxtCommentTaskFinish.setHint(Globals.activity.getString(R.string.Comment));
        edtTxtCommentTaskFinish.setLayoutParams(layoutParams);
        dialogLayout.addView(edtTxtCommentTaskFinish,dialogLayout.getChildCount()-1);

        btn_Save.setOnClickListener((view)->{
            // Checks run in order, photo first and then signature. The first missing input shows a
            // toast and returns, which leaves the dialog open and the task unchanged. An image
            // list of size 0 counts as no photo.
            if(m_objServer.GetActiveTask().bRequiredImages && m_objServer.GetActiveTask().arImages.size() == 0){
                Toast.makeText(Globals.activity, "Photo is required!",Toast.LENGTH_SHORT).show();
                return;
            }
            // Only the reference is checked, and fileSignImage is set as soon as the sign file is
            // created in the signature handler.
            if(m_objServer.GetActiveTask().bRequiredSign && m_objServer.GetActiveTask().fileSignImage == null){
                Toast.makeText(Globals.activity, "Sign is required!",Toast.LENGTH_SHORT).show();
                return;
            }

            // The comment is stored on the task before CompleteTask runs, and the dialog closes
            // only after CompleteTask returns.
            m_objServer.GetActiveTask().strComments = edtTxtCommentTaskFinish.getText().toString();
            m_objServer.GetActiveTask().CompleteTask();

            Close();
        });

        LinearLayout.LayoutParams llParamImages = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParamImages.setMargins(20,50,20,20);

        LinearLayout ll_Images = new LinearLayout(Globals.activity);
        ll_Images.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 2, with each button at weight 1 and width 0, gives the photo and sign
        // buttons half the row each.
        ll_Images.setWeightSum(2f);
        ll_Images.setLayoutParams(llParamImages);

        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnParam.setMargins(20,0,20,20);
        btnParam.weight =1f;
        Button btn_AddPhoto = new Button(Globals.activity);
        btn_AddPhoto.setText(Globals.activity.getString(R.string.AttachPhoto));
        btn_AddPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_AddPhoto.setLayoutParams(btnParam);

        btn_AddPhoto.setOnClickListener((view)->{
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // resolveActivity returns null when no installed app can handle image capture; in that
            // case the click does nothing.
            if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                try {
                    // If creation throws, the exception message is shown as a toast, and the
                    // capture goes ahead only when photoFile is non-null.
                    photoFile = Globals.activity.createImageFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

                if (photoFile != null) {
                    // The camera app writes into the file through this content URI, and the
                    // authority string must match the FileProvider declared for the app.
                    Uri photoURI =
                            FileProvider.getUriForFile(Globals.activity,
                                    "com.dsi.agsone.provider",
                                    photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Request code 15605 identifies this capture when the activity receives the
                    // result.
                    Globals.activity.startActivityForResult(takePictureIntent, 15605);
                }
            }
        });
        ll_Images.addView(btn_AddPhoto);

        ll_Images.addView(GetSignButton());
        dialogLayout.addView(ll_Images,dialogLayout.getChildCount()-1);

        dialogLayout.addView(Globals.GetSeparator(), dialogLayout.getChildCount()-1);
        initialDialog.show();
    }

    /**
     * Returns the sign button for the photo row. Each click builds a new signature dialog, so
     * strokes from an earlier opening are not kept.
     */
    private View GetSignButton() {
        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnParam.setMargins(20, 0, 20, 20);
        btnParam.weight = 1f;
        Button btn_Signature = new Button(Globals.activity);
        btn_Signature.setText(Globals.activity.getString(R.string.Sign));
        btn_Signature.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_Signature.setLayoutParams(btnParam);

        btn_Signature.setOnClickListener((v) -> {
            // Called before the signature dialog is built, on every click.
            Globals.activity.CheckForPermissions();

            final Dialog dialog = new Dialog(Globals.activity, R.style.Dialog);

            SignatureView signature = new SignatureView(Globals.activity, null);

            LinearLayout ll_Parent = new LinearLayout(Globals.activity);
            ll_Parent.setOrientation(LinearLayout.VERTICAL);

            LinearLayout.LayoutParams signatureParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            LinearLayout buttons = new LinearLayout(Globals.activity);
            buttons.setOrientation(LinearLayout.HORIZONTAL);

            final Button clear = new Button(Globals.activity);
            clear.setText(Globals.activity.getString(R.string.Clear));
            clear.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            clear.setOnClickListener((view_) -> {
                signature.clear();
            });
            buttons.addView(clear);

            final Button finish = new Button(Globals.activity);
            finish.setText(Globals.activity.getString(R.string.Sign));
            finish.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
            finish.setOnClickListener((view_) -> {
                // The full-size bitmap b is what gets written to the file; the 128 by 128 copy is
                // used only for the preview in the main dialog.
                Bitmap b = MainActivity.getBitmapFromView(signature);
                Bitmap scaled = Bitmap.createScaledBitmap(b, 128, 128, true);
                ImageView iv_tempImage;
                // On the first signing no view with ID 7900 exists, so a new ImageView is appended
                // at the end of the main layout, after its last child. Later signings find that
                // view and only swap its bitmap.
                if (dialogLayout.findViewById(SIGN_VIEW_ID_START) == null) {
                    iv_tempImage = new ImageView(Globals.activity);
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(20, 0, 20, 20);
                    iv_tempImage.setLayoutParams(layoutParams);
                    dialogLayout.addView(iv_tempImage);
                } else {
                    iv_tempImage = dialogLayout.findViewById(SIGN_VIEW_ID_START);
                }
                // The ID is set here on the first pass too, and that is what lets the lookup above
                // find the view next time.
                iv_tempImage.setId(SIGN_VIEW_ID_START);
                iv_tempImage.setImageBitmap(scaled);

                try {
                    // Each signing gets a new cache file whose name includes a number from
                    // MainActivity.generateViewId. The task's fileSignImage is switched to this
                    // file before the bytes are written.
                    File myFile = new File(Globals.activity.getCacheDir(), "sign" + MainActivity.generateViewId() + ".png");
                    myFile.createNewFile();
                    m_objServer.GetActiveTask().fileSignImage = myFile;
                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument 0 does not change the output.
                    b.compress(Bitmap.CompressFormat.PNG, 0, bos);
                    byte[] bitmapdata = bos.toByteArray();
                    FileOutputStream fos = new FileOutputStream(myFile);
                    fos.write(bitmapdata);
                } catch (Exception e) {
                    // Any failure while creating or writing the file is only logged, and the
                    // signature dialog still closes below.
                    e.printStackTrace();
                }
                dialog.cancel();
            });
            buttons.addView(finish);
            ll_Parent.addView(buttons);

            signature.setLayoutParams(signatureParams);
            ll_Parent.addView(signature);

            dialog.setContentView(ll_Parent);
            dialog.show();

        });

        return btn_Signature;
    }


    /**
     * Static, so code holding no instance can close the finish dialog built by the latest
     * Initialize.
     */
    public static void Close(){
        initialDialog.cancel();
    }
}
