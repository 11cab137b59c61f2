/*
 * Represents one news item: LoadData fills its fields from JSON and downloads its image, and
 * GetView, GetSingleView and ShowSingleNewDialog build Android views from those fields on
 * Globals.activity. GetView makes a compact card whose Read More button opens ShowSingleNewDialog,
 * which places a fresh GetSingleView inside a full-screen scrolling dialog. LoadData must run
 * before the view methods, since they only read the fields and the cached drawable. The two
 * private static helpers cut a TextView to a number of lines and append a clickable label that
 * switches between shortened and full text.
 */
package com.dsi.agsone.DataModels;

import URLS.URLS_2;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dsi.agsone.Globals;
import com.dsi.agsone.R;

import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsInfo {
    public int nID = 0;
    public String strTitle = "";
    public String strText = "";
    public String strDateCreated = "";
    public String strImageUrl = "";
    public String strCreatedByName = "";
    public String strCustomerName = "";
    /**
     * Downloaded once in LoadData and set on every ImageView the view methods create. It is null
     * when there was no image or the download failed.
     */
    Drawable drawableImage;

    /**
     * Builds a new card on each call. Width 0 with weight 1 makes the card share a horizontal
     * parent's width equally with sibling cards.
     */
    public ViewGroup GetView() {
        LinearLayout llWrapLayout = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llLayoutParams.weight = 1;
        llLayoutParams.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));

        llWrapLayout.setLayoutParams(llLayoutParams);
        llWrapLayout.setOrientation(LinearLayout.VERTICAL);
        llWrapLayout.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15));
        // The card centers its content, while the detail view in GetSingleView aligns to the
        // start.
        llWrapLayout.setGravity(Gravity.CENTER);
        llWrapLayout.setBackgroundResource(R.drawable.rounded_frame);

        // The image, title and body get zero height with weights 30, 20 and 40, so they split the
        // card's leftover height by weight. The later rows (weight 1 each) and the button (10)
        // take the rest. Without a customer row the total is 103, so the image gets 30/103 of the
        // leftover.
        LinearLayout.LayoutParams lvImageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        lvImageLayout.weight = 30;

        ImageView lvImage = new ImageView(Globals.activity);
        lvImage.setLayoutParams(lvImageLayout);
        try {
            // A null drawable leaves the image area empty while it still takes its weighted
            // height.
            lvImage.setImageDrawable(drawableImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        llWrapLayout.addView(lvImage);

        LinearLayout.LayoutParams txtTitleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        txtTitleLayout.weight = 20;

        TextView txtTitle = new TextView(Globals.activity);
        txtTitle.setLayoutParams(txtTitleLayout);
        txtTitle.setText(strTitle);
        txtTitle.setGravity(Gravity.LEFT);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        txtTitle.setTextColor(Color.rgb(146,158,181));
        llWrapLayout.addView(txtTitle);

        LinearLayout.LayoutParams txtTitleTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        txtTitleTextLayout.weight = 40;

        TextView txtTitleContent = new TextView(Globals.activity);
        txtTitleContent.setLayoutParams(txtTitleTextLayout);
        txtTitleContent.setTextColor(Color.BLACK);

        // FROM_HTML_MODE_COMPACT needs API 24 (N); older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            txtTitleContent.setText(Html.fromHtml(strText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            txtTitleContent.setText(Html.fromHtml(strText));
        }

        txtTitleContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        llWrapLayout.addView(txtTitleContent);

        LinearLayout.LayoutParams txtTitlePublisherLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT with weight 1 gives each small row its text height plus a small share of
        // leftover space.
        txtTitlePublisherLayout.weight = 1;

        TextView txtTitlePublisher = new TextView(Globals.activity);
        txtTitlePublisher.setLayoutParams(txtTitlePublisherLayout);
        // The publisher, customer and date rows reuse one SpannableString variable, and each is
        // underlined over its full length.
        SpannableString contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.PublishedBy) + " " + strCreatedByName);
        contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
        txtTitlePublisher.setText(contentACI);
        txtTitlePublisher.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
        llWrapLayout.addView(txtTitlePublisher);

        // The customer row is added only for a non-empty name, so cards without a customer have
        // one row fewer and a lower weight total.
        if(strCustomerName.length() > 0) {
            LinearLayout.LayoutParams txtTitleCustomerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtTitleCustomerLayout.weight = 1;

            TextView txtTitleCustomer = new TextView(Globals.activity);
            txtTitleCustomer.setLayoutParams(txtTitleCustomerLayout);
            contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.Customer) + ": " + strCustomerName);
            contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
            txtTitleCustomer.setText(contentACI);
            txtTitleCustomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
            llWrapLayout.addView(txtTitleCustomer);
        }

        LinearLayout.LayoutParams txtTitleDateLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitleDateLayout.weight = 1;

        TextView txtTitleDate = new TextView(Globals.activity);
        txtTitleDate.setLayoutParams(txtTitleDateLayout);
        contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.CreatedDate) + ": " + strDateCreated);
        contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
        txtTitleDate.setText(contentACI);
        txtTitleDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
        llWrapLayout.addView(txtTitleDate);

        LinearLayout.LayoutParams btnReadMoreLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        btnReadMoreLayout.weight = 10;
        // Only the top and right margins are set, which keeps the button clear of the date row and
        // the card edge.
        btnReadMoreLayout.setMargins(0, (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), 0);

        Button btnReadMore = new Button(Globals.activity);
        btnReadMore.setLayoutParams(btnReadMoreLayout);
        btnReadMore.setText(Globals.activity.getResources().getString(R.string.ReadMore));
        btnReadMore.setGravity(Gravity.CENTER);
        btnReadMore.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeLarge);
        btnReadMore.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_5), 0, (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), 0);

        // Each click calls ShowSingleNewDialog, which builds a new dialog with new views.
        btnReadMore.setOnClickListener(v -> ShowSingleNewDialog());

        llWrapLayout.addView(btnReadMore);

        return llWrapLayout;
    }

    /**
     * Builds the detail version: an underlined extra-large title first, then an image of fixed
     * height, then the body and the same publisher, customer and date rows. It has no Read More
     * button.
     */
    public ViewGroup GetSingleView() {
        LinearLayout llWrapLayout = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams llLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        llLayoutParams.weight = 1;
        llLayoutParams.setMargins((int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5), (int) Globals.activity.getResources().getDimension(R.dimen.margin_5));

        llWrapLayout.setLayoutParams(llLayoutParams);
        llWrapLayout.setOrientation(LinearLayout.VERTICAL);
        llWrapLayout.setPadding((int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15), (int) Globals.activity.getResources().getDimension(R.dimen.margin_15));
        // START aligns the detail content to the leading edge instead of centering it as the card
        // does.
        llWrapLayout.setGravity(Gravity.START);
        llWrapLayout.setBackgroundResource(R.drawable.rounded_frame);

        // Rows here use WRAP_CONTENT rather than zero height. Inside the ScrollView of
        // ShowSingleNewDialog there is no bounded height for weights to split.
        LinearLayout.LayoutParams txtTitleLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitleLayout.weight = 20;

        TextView txtTitle = new TextView(Globals.activity);
        txtTitle.setLayoutParams(txtTitleLayout);

        SpannableString contentACI = new SpannableString(strTitle);
        contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);

        txtTitle.setText(contentACI);
        txtTitle.setGravity(Gravity.LEFT);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtExtraSizeLarge);
        txtTitle.setTextColor(Color.rgb(146,158,181));
        llWrapLayout.addView(txtTitle);

        // Image height is fixed at 20% of Globals.height, e.g. 400 pixels when that value is 2000.
        LinearLayout.LayoutParams lvImageLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int)(Globals.height * 0.2f));

        ImageView lvImage = new ImageView(Globals.activity);
        lvImage.setLayoutParams(lvImageLayout);
        try {
            lvImage.setImageDrawable(drawableImage);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        llWrapLayout.addView(lvImage);

        LinearLayout.LayoutParams txtTitleTextLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitleTextLayout.weight = 40;

        TextView txtTitleContent = new TextView(Globals.activity);
        txtTitleContent.setLayoutParams(txtTitleTextLayout);
        txtTitleContent.setTextColor(Color.BLACK);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            txtTitleContent.setText(Html.fromHtml(strText, Html.FROM_HTML_MODE_COMPACT));
        } else {
            txtTitleContent.setText(Html.fromHtml(strText));
        }

        txtTitleContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSize);
        llWrapLayout.addView(txtTitleContent);

        LinearLayout.LayoutParams txtTitlePublisherLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitlePublisherLayout.weight = 1;

        TextView txtTitlePublisher = new TextView(Globals.activity);
        txtTitlePublisher.setLayoutParams(txtTitlePublisherLayout);
        contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.PublishedBy) + " " + strCreatedByName);
        contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
        txtTitlePublisher.setText(contentACI);
        txtTitlePublisher.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
        llWrapLayout.addView(txtTitlePublisher);

        if(strCustomerName.length() > 0) {
            LinearLayout.LayoutParams txtTitleCustomerLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            txtTitleCustomerLayout.weight = 1;

            TextView txtTitleCustomer = new TextView(Globals.activity);
            txtTitleCustomer.setLayoutParams(txtTitleCustomerLayout);
            contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.Customer) + ": " + strCustomerName);
            contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
            txtTitleCustomer.setText(contentACI);
            txtTitleCustomer.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
            llWrapLayout.addView(txtTitleCustomer);
        }

        LinearLayout.LayoutParams txtTitleDateLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        txtTitleDateLayout.weight = 1;

        TextView txtTitleDate = new TextView(Globals.activity);
        txtTitleDate.setLayoutParams(txtTitleDateLayout);
        contentACI = new SpannableString(Globals.activity.getResources().getString(R.string.CreatedDate) + ": " + strDateCreated);
        contentACI.setSpan(new UnderlineSpan(), 0, contentACI.length(), 0);
        txtTitleDate.setText(contentACI);
        txtTitleDate.setTextSize(TypedValue.COMPLEX_UNIT_SP, Globals.txtSizeDash);
        llWrapLayout.addView(txtTitleDate);

        return llWrapLayout;
    }

    /**
     * Opens a full-screen dialog that shows GetSingleView inside a ScrollView, so long article
     * text can be scrolled.
     */
    public void ShowSingleNewDialog() {
        final Dialog MyDialog = new Dialog(Globals.activity, R.style.Dialog);

        // requestWindowFeature has to come before setContentView, or Android throws when the
        // feature is requested.
        MyDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the dialog do not dismiss it.
        MyDialog.setCanceledOnTouchOutside(false);

        MyDialog.setContentView(R.layout.empty_layout);
        WindowManager.LayoutParams lpWindow = new WindowManager.LayoutParams();

        // Copying the current attributes first keeps the theme's other window settings; only width
        // and height are widened to fill the screen.
        lpWindow.copyFrom(MyDialog.getWindow().getAttributes());
        lpWindow.width = WindowManager.LayoutParams.MATCH_PARENT;
        lpWindow.height = WindowManager.LayoutParams.MATCH_PARENT;

        MyDialog.getWindow().setAttributes(lpWindow);

        // empty_layout must contain a RelativeLayout with id mainLayoutTopT, and the lookup only
        // works after setContentView.
        RelativeLayout llWrapLayout = MyDialog.findViewById(R.id.mainLayoutTopT);

        // A ScrollView takes a single direct child, so every row goes into llInnerWrapLayout.
        ScrollView scroll = new ScrollView(Globals.activity);
        RelativeLayout.LayoutParams scrollLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

        scroll.setLayoutParams(scrollLayout);

        llWrapLayout.addView(scroll);

        LinearLayout llInnerWrapLayout = new LinearLayout(Globals.activity);
        LinearLayout.LayoutParams llLayoutParamsScrollInner = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        llInnerWrapLayout.setLayoutParams(llLayoutParamsScrollInner);
        llInnerWrapLayout.setOrientation(LinearLayout.VERTICAL);

        scroll.addView(llInnerWrapLayout);

        LinearLayout.LayoutParams llRowParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        LinearLayout llRow = new LinearLayout(Globals.activity);
        llRow.setOrientation(LinearLayout.HORIZONTAL);
        // weightSum 1 together with the card's weight 1 lets the single card fill the row's full
        // width even though its declared width is 0.
        llRow.setWeightSum(1);
        llRow.setLayoutParams(llRowParams);

        llRow.addView(GetSingleView());

        llInnerWrapLayout.addView(llRow);

        MyDialog.show();
    }

    /**
     * Copies each key only when it is present and not JSON null, so an absent key keeps the
     * field's current value, which is the default on a new object. Returns true even when the
     * image download fails; only a JSONException yields false.
     */
    public boolean LoadData(JSONObject objJSon) {
        try {
            // ID is read before Image because the image URL below embeds nID. With no ID the path
            // uses 0.
            if(objJSon.has("ID") && !objJSon.isNull("ID")) {
                nID = objJSon.getInt("ID");
            }

            if(objJSon.has("Title") && !objJSon.isNull("Title")) {
                strTitle = objJSon.getString("Title");
            }

            if(objJSon.has("Text") && !objJSon.isNull("Text")) {
                strText = objJSon.getString("Text");
            }

            if(objJSon.has("DateCreated") && !objJSon.isNull("DateCreated")) {
                strDateCreated = objJSon.getString("DateCreated");
            }

            if(objJSon.has("Image") && !objJSon.isNull("Image")) {
                // The URL is SERVER_URL + "/uploads/news/" + id + "/" + file name; ID 12 and
                // "a.png" give SERVER_URL/uploads/news/12/a.png.
                strImageUrl = URLS_2.SERVER_URL + "/uploads/news/" + nID + "/" + objJSon.getString("Image");
                try {
                    URL url = new URL(strImageUrl);

                    // openStream downloads synchronously, so LoadData blocks its thread until the
                    // image is read. Any failure is only logged, and drawableImage keeps its
                    // previous value.
                    drawableImage = Drawable.createFromStream(url.openStream(), "src");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(objJSon.has("CreatedByName") && !objJSon.isNull("CreatedByName")) {
                strCreatedByName = objJSon.getString("CreatedByName");
            }

            if(objJSon.has("CustomerName") && !objJSon.isNull("CustomerName")) {
                strCustomerName = objJSon.getString("CustomerName");
            }

            return true;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * After tv's next layout pass, cuts its text and appends expandText, then makes that label
     * clickable through addClickablePartTextViewResizable. maxLine 0 keeps the first line. A
     * positive maxLine keeps that many lines when the text has at least that many. Any other case,
     * such as -1, keeps all lines.
     */
    private static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {

        // The full text goes into the tag only on the first call, so later toggles restore the
        // original instead of an already shortened version.
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                ViewTreeObserver obs = tv.getViewTreeObserver();
                // Removing the listener right away makes each call change the text once; otherwise
                // the setText below would trigger another layout and run it again.
                obs.removeGlobalOnLayoutListener(this);

                String text;
                int lineEndIndex;
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    // Cutting expandText.length() - 1 characters before the line end leaves room
                    // for the label. With a line ending at 120 and "View More" (9 characters),
                    // indices 0 to 111 are kept and " View More" is appended.
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else if (maxLine > 0 && tv.getLineCount() >= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, lineEndIndex - expandText.length() + 1) + " " + expandText;
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    // When no cut applies, the whole text stays and the label, e.g. "View Less",
                    // is appended after it.
                    text = tv.getText().subSequence(0, lineEndIndex) + " " + expandText;
                }
                tv.setText(text);
                // LinkMovementMethod is needed for the ClickableSpan to receive taps.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                // The plain text is passed through Html.fromHtml again, so HTML tags stored in it
                // become formatting before the clickable span is added.
                tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Returns strSpanned as a SpannableStringBuilder with a ClickableSpan over the first
     * occurrence of spanableText. If the label does not occur, the builder is returned without a
     * span.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned, final TextView tv,
                                                                            final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {


            ssb.setSpan(new ClickableSpan() {

                @Override
                public void onClick(View widget) {
                    // Setting the same layout params again requests a new layout, so the listener
                    // registered just below gets its global layout callback.
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText(tv.getTag().toString(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // A View More label expands to all lines (-1) followed by View Less, and a
                    // View Less label collapses back to three lines with View More.
                    if (viewMore) {
                        makeTextViewResizable(tv, -1, "View Less", false);
                    } else {
                        makeTextViewResizable(tv, 3, "View More", true);
                    }

                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }
}
