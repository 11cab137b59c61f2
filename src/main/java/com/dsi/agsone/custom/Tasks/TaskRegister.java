/*
 * Builds and shows the dialog for creating a new task. It first replaces the server's task list
 * with a single blank TaskInfo and makes that task active. It then puts fixed fields into the
 * static arCafs list: an assignee, an optional location, and an optional target or
 * target-plus-area. These are laid out together with the group headers and custom fields from the
 * active object's newTaskInfo. Save validates the fixed fields and then the visible custom fields,
 * stopping at the first failure with a toast; when all pass, arCafs is handed to the server as
 * arCTFsToSend and CreateNewTask is called.
 */
package com.dsi.agsone.custom.Tasks;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.TaskInfo;
import com.dsi.agsone.custom.CustomTaskField;
import com.dsi.agsone.custom.TwoWayHashmap;

import java.io.File;
import java.util.ArrayList;

public class TaskRegister {
    public static Dialog initialDialog;
    public static File photoFile;
    ServerManager m_objServer;
    /**
     * The fixed fields of the current registration, rebuilt on each Initialize and read by the
     * Save handler.
     */
    public static ArrayList<CustomTaskField> arCafs;

    public void Initialize(ServerManager server){
        m_objServer = server;
        // Replacing the list drops any tasks held there, and the new blank TaskInfo at index 0
        // becomes the active task.
        m_objServer.arTasks = new ArrayList<>();
        m_objServer.arTasks.add(new TaskInfo());
        m_objServer.SetActiveTask(0);

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.task_register);
        initialDialog.setTitle(Globals.activity.getString(R.string.CreateTask));
        TextView titelView = initialDialog.findViewById(android.R.id.title);
        titelView.setSingleLine(false);
        titelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        titelView.setGravity(Gravity.CENTER);
        LinearLayout mainLayout = initialDialog.findViewById(R.id.mainLayout);

        Button btn_Save =  initialDialog.findViewById(R.id.btn_taskSave);
        btn_Save.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_Save.setOnClickListener((view)->{

            // Fixed fields are validated first, in the order they were added: assignee, then
            // location, then target. The toast text is the field's label followed directly by its
            // strValueError.
            for(int i = 0; i< arCafs.size(); i++)
            {
                if(!arCafs.get(i).CheckValue())
                {
                    String strElementError = arCafs.get(i).strLabel +  arCafs.get(i).strValueError;
                    Toast.makeText(Globals.activity, strElementError, Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // Custom fields are checked group by group in arGroupViews order. Fields in hidden
            // groups and fields marked bIsHidden are skipped, which matches what the layout code
            // below puts on screen.
            TaskInfo newTaskInfo = m_objServer.GetActiveObject().newTaskInfo;
            for(int i = 0; i< newTaskInfo.arGroupViews.size(); i++){
                if(!newTaskInfo.arGroupViews.get(i).bHidden){
                    for(int j = 0; j< newTaskInfo.arTaskCafs.size(); j++){
                        if(newTaskInfo.arTaskCafs.get(j).nGroupID == newTaskInfo.arGroupViews.get(i).nGroupID && !newTaskInfo.arTaskCafs.get(j).bIsHidden){
                            if(!newTaskInfo.arTaskCafs.get(j).CheckValue())
                            {
                                String strElementError = newTaskInfo.arTaskCafs.get(j).strLabel + newTaskInfo.arTaskCafs.get(j).strValueError;
                                Toast.makeText(Globals.activity, strElementError, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }

            // Reached only when every check passes. This uses the server from Globals.activity
            // rather than m_objServer, and arCTFsToSend is set before CreateNewTask is called. The
            // dialog is not closed here.
            Globals.activity.objServer.arCTFsToSend = arCafs;
            Globals.activity.objServer.CreateNewTask();
        });

        arCafs = new ArrayList<>();
        // The assignee dropdown is always present. Its choices come from the server's
        // mapUsersForTask, and its value is sent under the name Assignee.
        CustomTaskField ctfAssignee = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, Globals.activity.getString(R.string.Assignee),m_objServer.mapUsersForTask,false);
        ctfAssignee.strValueName = "Assignee";
        ctfAssignee.bBiggerMargins = true;
        arCafs.add( ctfAssignee);

        TwoWayHashmap<Integer, String> mapCustomLocation = m_objServer.GetActiveObject().mapCustomLocation;

        // The location dropdown is added only when the active object has a custom location map;
        // its value is sent as LocationID.
        if(mapCustomLocation != null){
            CustomTaskField ctfLocation = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, Globals.activity.getString(R.string.Location),mapCustomLocation,false);
            ctfLocation.strValueName = "LocationID";
            ctfLocation.bBiggerMargins = true;
            arCafs.add( ctfLocation);
        }

        // A target field is added only when the active client has multi targets enabled and a
        // non-null map for them.
        if(m_objServer.GetActiveClient().bHaveMultiTargets && m_objServer.GetActiveClient().mapMultiTargets != null){
            if(m_objServer.GetActiveObject().mapRiskAreas != null){
                TwoWayHashmap<Integer, String> mapMultiTarget = m_objServer.GetActiveClient().mapMultiTargets;
                // An object-level target map, when present, takes the place of the client's map.
                if(m_objServer.GetActiveObject().mapMultiTargets != null){
                    mapMultiTarget = m_objServer.GetActiveObject().mapMultiTargets;
                }
                String strMultiTargetLabel = Globals.activity.getString(R.string.Region);
                // The label defaults to the Region string and is replaced by the client config
                // value under MultiTargetLabel when that key exists; the area label does the same
                // with Area and AreaLabel.
                if(m_objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel")){
                    strMultiTargetLabel = m_objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel");
                }
                String strAreaLabel = Globals.activity.getString(R.string.Area);
                if(m_objServer.GetActiveClient().mapClientConfig.containsKey("AreaLabel")){
                    strAreaLabel = m_objServer.GetActiveClient().mapClientConfig.get("AreaLabel");
                }
                // When the object has risk areas, the field becomes a double dropdown whose second
                // spinner lists mapRiskAreas. Its two values are sent as TargetID and AreaID.
                CustomTaskField ctfMultiTarget = new CustomTaskField(CustomTaskField.Types.DOUBLE_DROPDOWN, strMultiTargetLabel,mapMultiTarget,false);
                ctfMultiTarget.InitDoubleSpinner(mapMultiTarget, m_objServer.GetActiveObject().mapRiskAreas, strAreaLabel);
                ctfMultiTarget.strValueName = "TargetID";
                ctfMultiTarget.strValue2Name = "AreaID";
                ctfMultiTarget.bBiggerMargins = true;
                ctfMultiTarget.contextParent = initialDialog.getContext();
                arCafs.add( ctfMultiTarget);
            }else {
                TwoWayHashmap<Integer, String> mapMultiTarget = m_objServer.GetActiveClient().mapMultiTargets;
                if(m_objServer.GetActiveObject().mapMultiTargets != null){
                    mapMultiTarget = m_objServer.GetActiveObject().mapMultiTargets;
                }
                String strMultiTargetLabel = Globals.activity.getString(R.string.Region);
                if(m_objServer.GetActiveClient().mapClientConfig.containsKey("MultiTargetLabel")){
                    strMultiTargetLabel = m_objServer.GetActiveClient().mapClientConfig.get("MultiTargetLabel");
                }
                // Without risk areas only the target is picked, and it is sent as TargetID.
                CustomTaskField ctfMultiTarget = new CustomTaskField(CustomTaskField.Types.TYPE_DROPDOWN, strMultiTargetLabel,mapMultiTarget,false);
                ctfMultiTarget.strValueName = "TargetID";
                ctfMultiTarget.bBiggerMargins = true;
                ctfMultiTarget.contextParent = initialDialog.getContext();
                arCafs.add( ctfMultiTarget);
            }
        }

        TaskInfo newTaskInfo = m_objServer.GetActiveObject().newTaskInfo;
        boolean bFixedFieldsShown = false;
        // Each visible group adds its header view followed by its fields with a matching nGroupID,
        // in arTaskCafs order, all before the layout's last child. For example, with group A
        // hidden and groups B and C visible, the order is: B header, B fields, the fixed fields, C
        // header, C fields.
        for(int i=0; i< newTaskInfo.arGroupViews.size(); i++)
        {
            if(!newTaskInfo.arGroupViews.get(i).bHidden){
                mainLayout.addView(newTaskInfo.arGroupViews.get(i).GetView(false), mainLayout.getChildCount()-1);

                for(int j=0; j< newTaskInfo.arTaskCafs.size(); j++)
                {
                    if(newTaskInfo.arTaskCafs.get(j).nGroupID == newTaskInfo.arGroupViews.get(i).nGroupID)
                    {
                        // contextParent is set for every field of a visible group, including
                        // hidden ones, because this assignment comes before the hidden check.
                        newTaskInfo.arTaskCafs.get(j).contextParent = initialDialog.getContext();
                        if(!newTaskInfo.arTaskCafs.get(j).bIsHidden) {
                            // Value.toString() requires every field shown here to have a non-null
                            // Value; that Value is passed in as the field's starting text.
                            mainLayout.addView(newTaskInfo.arTaskCafs.get(j).GetView(true, newTaskInfo.arTaskCafs.get(j).Value.toString(), false, false),
                                    mainLayout.getChildCount() - 1);
                        }
                    }
                }
                // The fixed fields are shown after the first visible group
                if(!bFixedFieldsShown){
                    bFixedFieldsShown = true;
                    for (int j = 0; j < arCafs.size(); j++) {
                        mainLayout.addView(arCafs.get(j).GetView(true, arCafs.get(j).Value.toString(), false, false), mainLayout.getChildCount() - 1);
                    }
                }
            }
        }
        // Without a visible group they are shown on their own.
        if(!bFixedFieldsShown){
            for (int j = 0; j < arCafs.size(); j++) {
                mainLayout.addView(arCafs.get(j).GetView(true, arCafs.get(j).Value.toString(), false, false), mainLayout.getChildCount() - 1);
            }
        }

        LinearLayout.LayoutParams llParamImages = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        llParamImages.setMargins(20,20,10,20);
        LinearLayout ll_Images = new LinearLayout(Globals.activity);
        ll_Images.setOrientation(LinearLayout.HORIZONTAL);
        // A weight sum of 100, with the button at weight 60, gives the button 60 percent of the
        // row. Gravity END moves it to the right-hand end, leaving the other 40 percent empty at
        // the start.
        ll_Images.setWeightSum(100f);
        ll_Images.setLayoutParams(llParamImages);
        ll_Images.setGravity(Gravity.END);
        LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.MATCH_PARENT);
        btnParam.setMargins(0,0,0,0);
        btnParam.weight =60f;
        Button btn_AddPhoto = new Button(Globals.activity);
        btn_AddPhoto.setText(Globals.activity.getString(R.string.AttachPhoto));
        btn_AddPhoto.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        btn_AddPhoto.setLayoutParams(btnParam);

        btn_AddPhoto.setOnClickListener((view)->{
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Nothing happens when no installed app can handle image capture.
            if (takePictureIntent.resolveActivity(Globals.activity.getPackageManager()) != null) {
                try {
                    // If creation throws, a toast shows the message, and the camera starts only
                    // when photoFile is non-null.
                    photoFile = Globals.activity.createImageFile();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(Globals.activity, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

                if (photoFile != null) {
                    Uri photoURI =
                            FileProvider.getUriForFile(Globals.activity,
                                    "com.dsi.agsone.provider",
                                    photoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // Request code 15606 differs from the 15605 used by TaskFinishDialog, so the
                    // activity can tell which dialog started the capture.
                    Globals.activity.startActivityForResult(takePictureIntent, 15606);
                }
            }
        });
        ll_Images.addView(btn_AddPhoto);

        // The photo row is the last view inserted, so it sits just above the layout's last child
        // and below all the fields.
        mainLayout.addView(ll_Images, mainLayout.getChildCount()-1);

        initialDialog.show();
    }

    /**
     * Cancels the dialog held in the static initialDialog, which is the one from the latest
     * Initialize.
     */
    public void Close(){
        initialDialog.cancel();
    }

}
