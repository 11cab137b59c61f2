/*
 * Builds a full-screen dialog with a scrollable task list on the left and the selected task's
 * details on the right, both fed from the tasks held by the ServerManager. Initialize builds the
 * dialog's layout once, picks the task matching the current notification, and hands that index to
 * onTaskClick. onTaskClick redraws the list with that row highlighted, stores the index as the
 * selected task and asks the server for that task's information. When the reply arrives, its
 * handler redraws the list and calls ShowDetails to fill the right side. Before each list build,
 * AnalizeBatches decides which tasks are hidden. The complete button on an open task sends an
 * intent to MainActivity and cancels the dialog.
 */
package com.dsi.agsone.custom.Tasks;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dsi.agsone.Globals;
import com.dsi.agsone.MainActivity;
import com.dsi.agsone.R;
import com.dsi.agsone.ServerComm;
import com.dsi.agsone.ServerManager;
import com.dsi.agsone.TaskInfo;
import com.dsi.agsone.custom.CustomTaskField;

import java.util.ArrayList;

public class TaskViewer
{
    /**
     * Static, so it is shared by every instance: each Initialize replaces it, and Close and the
     * field contexts set in ShowDetails always use the dialog created most recently.
     */
    public static Dialog initialDialog;
    /**
     * Vertical column inside the left scroll view; it is created by Initialize and then emptied
     * and refilled by each InitGrid call, so Initialize must run before InitGrid or ShowDetails.
     */
    LinearLayout layoutLeft;
    /**
     * Right-hand column, emptied and refilled by each ShowDetails call.
     */
    LinearLayout layoutRight;
    /**
     * Supplies the task list, the selected index and the current user id; it is set once by
     * Initialize.
     */
    ServerManager objServer;

    public TaskViewer() {}

    /**
     * Builds the dialog's views, selects the starting task and shows the dialog; the details pane
     * fills in later, when the server reply reaches the handler created in onTaskClick.
     */
    public void Initialize(ServerManager objServ)
    {
        objServer = objServ;

        initialDialog = new Dialog(Globals.activity, R.style.Dialog);

        initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        initialDialog.setCanceledOnTouchOutside(false);
        initialDialog.setContentView(R.layout.empty_layout);

        // Copying the window's current attributes first keeps the theme's other window settings
        // and overrides only the size, so the dialog fills the screen.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.copyFrom(initialDialog.getWindow().getAttributes());
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        initialDialog.getWindow().setAttributes(params);

        RelativeLayout mainLayout = (RelativeLayout) initialDialog.findViewById(R.id.mainLayoutTopT);

        LinearLayout mainLL = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams paramsMainLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        mainLL.setLayoutParams(paramsMainLL);

        // Both scroll views have zero width and share this sum by weight: the left gets 12/32 =
        // 37.5% of the width and the right gets 20/32 = 62.5%.
        mainLL.setWeightSum(32);

        ScrollView svLeft = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams paramsLeft = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsLeft.weight = 12.0f;
        paramsLeft.setMargins(15, 10, 10, 10);
        svLeft.setLayoutParams(paramsLeft);
        mainLL.addView(svLeft);

        ScrollView svRight = new ScrollView(Globals.activity);
        LinearLayout.LayoutParams paramsRight = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
        paramsRight.weight = 20.0f;
        paramsRight.setMargins(20, 30, 30, 30);
        svRight.setLayoutParams(paramsRight);
        mainLL.addView(svRight);

        // LEFT
        layoutLeft = new LinearLayout(Globals.activity);
        layoutLeft.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutLeft.setOrientation(LinearLayout.VERTICAL);
        svLeft.addView(layoutLeft);

        layoutRight = new LinearLayout(Globals.activity);
        layoutRight.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutRight.setOrientation(LinearLayout.VERTICAL);
        svRight.addView(layoutRight);

        mainLayout.addView(mainLL);

        // Defaults to the first task when there is no notification or no task with a matching nId;
        // ShowDetails later reads arTasks at this index, so the list is expected to hold at least
        // one task.
        int nToFocus = 0;
        if (objServer.curTaskNotify != null)
        {
            for (int i = 0; i < objServer.arTasks.size(); i++)
            {
                if (objServer.arTasks.get(i).nId == objServer.curTaskNotify.nId)
                {
                    nToFocus = i;
                    break;
                }
            }
            // The request goes out before show(), so the dialog appears with the list drawn and
            // the details fill in once the reply is handled.
            onTaskClick(nToFocus);
        }
        else
        {
            onTaskClick(nToFocus);
        }
        initialDialog.show();
    }

    /**
     * Rebuilds the left list from scratch with row nSelected highlighted; it runs both on a click
     * and again after the server reply.
     */
    public void InitGrid(final int nSelected)
    {
        layoutLeft.removeAllViews();
        // ShowDetails reads image URLs through GetActiveTask, so this keeps the active task in
        // step with the nSelectedTask index that onTaskClick stores.
        objServer.SetActiveTask(nSelected);

        {
            // Stroke width and corner radius are raw pixel values, not dp.
            GradientDrawable border = new GradientDrawable();
            border.setStroke(4, Globals.activity.getResources().getColor(R.color.BorderColor));
            border.setCornerRadius(8);
            layoutLeft.setBackground(border);
        }

        // This must run before the loop, because the loop skips every task that AnalizeBatches has
        // marked hidden.
        AnalizeBatches();

        for (int x = 0; x < objServer.arTasks.size(); x++)
        {
            TaskInfo info = objServer.arTasks.get(x);
            LinearLayout.LayoutParams paramsLL = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsLL.setMargins(20, 10, 20, 10);
            LinearLayout ll = new LinearLayout(Globals.activity);
            ll.setOrientation(LinearLayout.HORIZONTAL);
            ll.setWeightSum(6.0f);
            ll.setLayoutParams(paramsLL);

            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            paramsText.setMargins(0, 0, 0, 5);
            paramsText.weight = 3.0f;

            // The header row is inserted just before the first task's row, and it is added even
            // when task 0 is hidden. Each header cell takes a weight of 3 out of 6, so it lines up
            // with the half-width columns below.
            if (x == 0)
            {
                {
                    TextView header = new TextView(Globals.activity);
                    header.setText(Globals.activity.getString(R.string.Subject));
                    header.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    header.setGravity(Gravity.CENTER);
                    header.setLayoutParams(paramsText);
                    ll.addView(header);
                }
                {
                    TextView headerDate = new TextView(Globals.activity);
                    headerDate.setText(Globals.activity.getString(R.string.DueDate));
                    headerDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                    headerDate.setGravity(Gravity.CENTER);
                    headerDate.setLayoutParams(paramsText);
                    ll.addView(headerDate);
                }
                layoutLeft.addView(ll);


                // Starts a fresh row for task 0 because the previous row object now holds the
                // header.
                ll = new LinearLayout(Globals.activity);
                ll.setOrientation(LinearLayout.HORIZONTAL);
                ll.setWeightSum(6.0f);
                ll.setLayoutParams(paramsLL);
                ll.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
                ll.setPadding(5, 5, 5, 5);
            }

            // Hidden tasks get no row at all, yet x is still used as the tag, so tags are arTasks
            // indices, not row positions; for example, if task 1 is hidden, the second visible row
            // carries tag 2.
            if (!info.bHide)
            {
                if (info.bCompleted)
                {
                    ll.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed));
                }
                else
                {
                    ll.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner));
                }
                // The row and both text views carry the same boxed index, and each listener
                // unboxes it, so a tap anywhere on the row re-runs onTaskClick for that task.
                ll.setTag(Integer.valueOf(x));
                ll.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onTaskClick((int) view.getTag());
                    }
                });

                // Overrides the background chosen just above, so the selected row keeps its
                // completed or open look in a highlighted form.
                if (x == nSelected)
                {
                    if (info.bCompleted)
                    {
                        ll.setBackground(Globals.activity.getResources().getDrawable(R.drawable.task_completed_selected));
                    }
                    else
                    {
                        ll.setBackground(Globals.activity.getResources().getDrawable(R.drawable.item_rounded_corner_selected));
                    }
                }

                LinearLayout.LayoutParams paramsInside = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsInside.setMargins(0, 0, 5, 0);
                paramsInside.weight = 3.0f;
                TextView textView = new TextView(Globals.activity);
                // Cordant systems show the title when it is non-empty and fall back to Subject;
                // other systems always show Subject. strTitle must be non-null here, because
                // length() is called on it.
                if (Globals.GetSystemType() == Globals.eSystemTypes.Cordant)
                {
                    if (info.strTitle.length() > 0)
                    {
                        textView.setText(info.strTitle);
                    }
                    else
                    {
                        textView.setText(info.Subject);
                    }
                }
                else
                {
                    textView.setText(info.Subject);
                }

                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                textView.setLayoutParams(paramsInside);
                textView.setGravity(Gravity.LEFT);
                textView.setTag(Integer.valueOf(x));
                // Only a selected open task gets the highlight text colour; a selected completed
                // task keeps the default colour on its own selected background.
                if ((x == nSelected) && (!info.bCompleted))
                {
                    textView.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));
                }
                textView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onTaskClick((int) view.getTag());
                    }
                });
                ll.addView(textView);

                LinearLayout.LayoutParams paramsInside2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                paramsInside2.setMargins(0, 0, 5, 0);
                paramsInside2.weight = 3.0f;
                TextView textViewDue = new TextView(Globals.activity);
                textViewDue.setText(info.dueDate);
                textViewDue.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
                textViewDue.setLayoutParams(paramsInside2);
                textViewDue.setTag(Integer.valueOf(x));
                textViewDue.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
                if ((x == nSelected) && (!info.bCompleted))
                {
                    textViewDue.setTextColor(Globals.activity.getResources().getColor(R.color.ButtonTextColor));
                }
                textViewDue.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        onTaskClick((int) view.getTag());
                    }
                });
                ll.addView(textViewDue);

                layoutLeft.addView(ll);
            }
        }
    }

    /**
     * Selects the task at nIndex: it redraws the list at once, then fetches that task's
     * information, and the details are shown only if the fetch succeeds.
     */
    public void onTaskClick(final int nIndex)
    {
        // This first redraw highlights the tapped row immediately, before the server has answered.
        InitGrid(nIndex);

        // The no-argument Handler binds to the calling thread's Looper, so this method must run on
        // a thread that has one, such as the UI thread; the reply is then handled on that thread
        // and can touch views.
        final Handler handler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                // Only the EXTERNAL_GET_TASK_INFO reply requested below is handled; other messages
                // are ignored.
                if (msg.what == ServerComm.EXTERNAL_GET_TASK_INFO)
                {
                    // This checks the result on Globals.activity.objServer, not on the objServer
                    // field; the two agree only when Initialize was given that same instance.
                    if (Globals.activity.objServer.isResultOK())
                    {
                        // The list is rebuilt again before the details are drawn; ShowDetails uses
                        // the nSelectedTask index stored below.
                        InitGrid(nIndex);
                        ShowDetails();
                    }
                    else
                    {
                        // On failure the user sees the last error in a toast, the error is
                        // reported back through SendError, and the right pane keeps whatever it
                        // showed before.
                        Toast.makeText(Globals.activity, "Operation failed!\r\n" + Globals.activity.objServer.GetLastError(), Toast.LENGTH_LONG).show();

                        // Report Error
                        Globals.activity.objServer.SendError("EXTERNAL_GET_TASK_INFO", Globals.activity.objServer.GetLastException());
                    }
                }
            }
        };

        // This must be set before the request, because the reply handler's ShowDetails reads
        // arTasks at this index; a later click overwrites it, so an earlier reply draws the later
        // selection.
        objServer.nSelectedTask = nIndex;

        objServer.GetInformationExternal(ServerComm.EXTERNAL_GET_TASK_INFO, handler);
    }

    /**
     * Fills the right pane for the task at nSelectedTask: fixed fields first, then each visible
     * group with its fields, then images, and finally a complete button for open tasks.
     */
    public void ShowDetails()
    {
        layoutRight.removeAllViews();
        layoutRight.setGravity(Gravity.RIGHT);

        TaskInfo task = objServer.arTasks.get(objServer.nSelectedTask);
        // Fields are editable only when the task is assigned to the current user; this flag goes
        // to every field view below.
        boolean bEditable = task.nAssigneeUserID == objServer.nUserId;

        {
            // Created-by, customer and object are always shown, even when empty; the location,
            // target and area rows further down appear only when their value is non-null and
            // non-empty.
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.CreatedBy), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.CreatedBy, false, bEditable);
            layoutRight.addView(v);
        }
        {
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Customer), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.Customer, false, bEditable);
            layoutRight.addView(v);
        }
        {
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Object), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.Object, false, bEditable);
            layoutRight.addView(v);
        }
        if ((task.Location != null) && (task.Location.length() > 0))
        {
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Location), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.Location, false, bEditable);
            layoutRight.addView(v);
        }
        if ((task.Target != null) && (task.Target.length() > 0))
        {
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Location), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.Target, false, bEditable);
            layoutRight.addView(v);
        }

        if ((task.Area != null) && (task.Area.length() > 0))
        {
            CustomTaskField info = new CustomTaskField(CustomTaskField.Types.TYPE_TEXT, Globals.activity.getResources().getString(R.string.Area), null, null, false);
            info.bBiggerMargins = true;

            View v = info.GetView(false, task.Area, false, bEditable);
            layoutRight.addView(v);
        }

        // For each visible group, its header view comes first, followed by the fields whose
        // nGroupID matches it, in arTaskCafs order. Fields of a hidden group, or with a group id
        // that no group has, are never shown.
        for (int x = 0; x < task.arGroupViews.size(); x++)
        {
            if (!task.arGroupViews.get(x).bHidden)
            {
                View v = task.arGroupViews.get(x).GetView(true);
                layoutRight.addView(v);

                for (int f = 0; f < task.arTaskCafs.size(); f++)
                {
                    if (task.arTaskCafs.get(f).nGroupID == task.arGroupViews.get(x).nGroupID)
                    {
                        // Set the dialog's context on the CAFs of this group
                        task.arTaskCafs.get(f).contextParent = initialDialog.getContext();

                        if (!task.arTaskCafs.get(f).bIsHidden)
                        {
                            task.arTaskCafs.get(f).bBiggerMargins = true;
                            task.arTaskCafs.get(f).bBiggerPaddings = true;
                            // Value is cast to String, so any other non-null type throws
                            // ClassCastException here; a null Value passes the cast.
                            v = task.arTaskCafs.get(f).GetView(false, (String) task.arTaskCafs.get(f).Value, false, bEditable);
                            layoutRight.addView(v);
                        }
                    }
                }
            }
        }

        // GetActiveTask returns the task that InitGrid set through SetActiveTask, which uses the
        // same index as nSelectedTask.
        for (int x = 0; x < objServer.GetActiveTask().arImageUrls.size(); x++)
        {
            String strURL;

            strURL = objServer.GetActiveTask().arImageUrls.get(x);

            try
            {
                // Each URL gets its own WebView. An exception is printed and skips only that
                // image, and the loop carries on with the next URL.
                WebView imageView = new WebView(Globals.activity);

                LinearLayout.LayoutParams llWebV = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llWebV.setMargins(20, 20, 20, 20);

                imageView.setLayoutParams(llWebV);
                imageView.loadUrl(strURL);
                // The wide viewport combined with overview mode fits the loaded page to the view's
                // width.
                imageView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
                imageView.getSettings().setLoadWithOverviewMode(true);
                imageView.getSettings().setUseWideViewPort(true);
                imageView.setBackgroundColor(Globals.activity.getResources().getColor(R.color.transparent));
                layoutRight.addView(imageView);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }
        }

        // Add bottom button
        {
            // The top margin of 100 px separates the button from the last field. This container is
            // added only for open tasks, so completed tasks end with the images.
            LinearLayout llMain = new LinearLayout(Globals.activity);
            LinearLayout.LayoutParams paramsMain = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsMain.setMargins(10, 100, 10, 50);
            llMain.setLayoutParams(paramsMain);
            llMain.setGravity(Gravity.CENTER);

            if (!task.bCompleted)
            {
                LinearLayout.LayoutParams paramsBottom = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                Button btnComplete = new Button(Globals.activity);
                btnComplete.setLayoutParams(paramsBottom);
                btnComplete.setGravity(Gravity.CENTER);
                btnComplete.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);


                if (task.bForAudit)
                {
                    btnComplete.setText(Globals.activity.getString(R.string.CompleteTaskAudit));
                }
                else
                {
                    btnComplete.setText(Globals.activity.getString(R.string.CompleteTask));
                }
                btnComplete.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // The action tells MainActivity to start an audit or to complete the task.
                        // CLEAR_TOP with SINGLE_TOP reuses an existing MainActivity in the task
                        // through onNewIntent and removes any activities above it, so no new copy
                        // is stacked.
                        Intent intent = new Intent(Globals.activity, MainActivity.class);
                        if (task.bForAudit)
                        {
                            intent.setAction("TaskStartAudit");
                        }
                        else
                        {
                            intent.setAction("CompleteTask");
                        }
                        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        Globals.activity.startActivity(intent);

                        // Runs after startActivity, so the dialog is cancelled once the intent has
                        // been sent.
                        Close();
                    }
                });
                llMain.addView(btnComplete);

                layoutRight.addView(llMain);
            }
        }
    }

    /**
     * Marks tasks to hide so that each batch shows its first task plus its completed tasks. Only
     * tasks with BatchNumber above 0 are touched; the others keep their previous bHide. Example:
     * batch numbers 5 (open), 5 (open), 5 (completed), 0 give shown, hidden, shown, unchanged.
     * Example: 5 (completed), 5 (open) give shown, hidden, because the first task seen always
     * records its batch.
     */
    public void AnalizeBatches()
    {
        ArrayList<Integer> arBatches = new ArrayList<Integer>();
        for (int x = 0; x < objServer.arTasks.size(); x++)
        {
            TaskInfo info = objServer.arTasks.get(x);
            if (info.BatchNumber > 0)
            {
                // A completed later task takes the else branch and adds its batch number again;
                // the duplicate does no harm because the list is only ever checked with contains.
                if (arBatches.contains(info.BatchNumber) && !info.bCompleted)
                {
                    info.bHide = true;
                }
                else
                {
                    info.bHide = false;
                    arBatches.add(info.BatchNumber);
                }
            }
        }
    }

    /**
     * Cancels the dialog held in the static field, which is the one created by the most recent
     * Initialize.
     */
    public void Close()
    {
        initialDialog.cancel();
    }
}
