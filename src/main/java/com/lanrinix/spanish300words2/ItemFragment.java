/*
 * Builds one page of lesson theory: an optional picture on top, then one styled text block for
 * each segment of the HTML text it is given. Arguments give the lesson number (1-based), the item
 * position inside the lesson and the text. A boolean resource decides where the picture name comes
 * from: a per-lesson string array, or a name built from the number and position.
 */
package com.lanrinix.spanish300words2;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class ItemFragment extends Fragment {
    public static final String ARG_TEXT = "item_text";
    public static final String ARG_NUMBER = "lesson_number";
    public static final String ARG_POSITION = "item_position";
    public static final String ARG_COUNT = "item_count";
    public static final String ARG_CUSTOM_PICS = "custom_pics";

    public ItemFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.theory_item, container, false);

        // Arguments must be set by whoever creates the fragment. The lesson number is used minus
        // one as an index into the types and videos arrays.
        Bundle args = getArguments();

        LinearLayout itemsLayout = rootView.findViewById(R.id.theoryMainContainer);
        int imageResId;
        if (getResources().getBoolean(R.bool.customPics)) {
            String lessonArrayName = "Lesson_" + args.getInt(ARG_NUMBER);
            int lessonArrayResId = getResources()
                    .getIdentifier(lessonArrayName, "array",
                            container.getContext().getPackageName());

            // Chooses which ';'-separated field of the lesson row holds the picture name: field 1
            // by default, field 2 when the lesson's type entry starts with "txt_txt2".
            int typeNo = 1;
            if (getResources().getStringArray(R.array.types)[args.getInt(ARG_NUMBER) - 1]
                    .split(";")[0].equals("txt_txt2")) {
                typeNo = 2;
            }

            // Reads row position + 1, so row 0 of the lesson array is never used for pictures. For
            // example, lesson 3 at position 0 reads row 1 of "Lesson_3".
            String resourceName = getResources().getStringArray(lessonArrayResId)
                    [args.getInt(ARG_POSITION) + 1].split(";")[typeNo];

            imageResId = getResources().getIdentifier(resourceName, "mipmap",
                    container.getContext().getPackageName());

        } else {
            // Without custom pictures the name is built directly: lesson 3 at position 0 gives
            // "lesson_3_0". getIdentifier returns 0 when no such mipmap exists, and that leaves
            // out the image below.
            String resourceName = "lesson_" + args.getInt(ARG_NUMBER) + "_"
                    + args.getInt(ARG_POSITION);

            imageResId = getResources().getIdentifier(resourceName, "mipmap",
                    container.getContext().getPackageName());
        }

        String video = "";
        // The length check lets the videos array be shorter than the lesson list. Lessons past its
        // end keep an empty video string.
        if (getResources().getStringArray(R.array.videos).length > args.getInt(ARG_NUMBER) - 1) {
            video = getResources().getStringArray(R.array.videos)[args.getInt(ARG_NUMBER) - 1];
        }
        LinearLayout.LayoutParams marginlp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        int marginLeft = getResources().getDimensionPixelSize(R.dimen.theory_item_left_margin);
        int picMargin = getResources().getDimensionPixelSize(R.dimen.lesson_pic_margin);
        marginlp.setMargins(picMargin, 0, picMargin, marginLeft);

        if (imageResId != 0) {
            // A picture is shown only when the resource was found and the lesson has no video
            // entry.
            if (video.equals("")) {
                ImageView image = (ImageView) inflater.inflate(R.layout.theory_image_item, container, false);
                image.setImageResource(imageResId);
                image.setVisibility(View.VISIBLE);
                itemsLayout.addView(image, marginlp);
            }
        }

        String theoryText = args.getString(ARG_TEXT);
        String sep = "<inner-sep/>";
        String[] theoryItems = theoryText.split(sep);
        // Text blocks drop the side margins used by the picture and keep only the bottom spacing.
        marginlp.setMargins(0, 0, 0, marginLeft);
        for (String theoryItem : theoryItems) {
            View itemView;
            // "<code>" is tested before "<note>", so a segment that contains both gets the code
            // layout.
            if (theoryItem.contains("<code>")) {
                itemView = inflater.inflate(R.layout.theory_code_item, container, false);
            } else if (theoryItem.contains("<note>")) {
                itemView = inflater.inflate(R.layout.theory_note_item, container, false);
            } else {
                itemView = inflater.inflate(R.layout.theory_text_item, container, false);
            }
            TextView text = itemView.findViewById(R.id.theory_item);
            text.setText(Html.fromHtml(theoryItem));
            itemsLayout.addView(itemView, marginlp);
        }

        return rootView;
    }
}
