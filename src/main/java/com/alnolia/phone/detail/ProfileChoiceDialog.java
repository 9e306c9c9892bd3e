/*
 * A dialog that lists profile names, marks the current one with a check icon, and reports the row
 * the user taps. The constructor only stores the names and the starting index. The views are built
 * in onCreate, where initViews must run after setContentView so that findViewById can find them.
 * The dialog is not cancelable, so the back key is handled by onKey instead. Only a row tap
 * updates selectedChoice and calls ProfileChoiceListener. Closing through the button or the back
 * key dismisses the dialog without any callback.
 */
package com.alnolia.phone.detail;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.xunlei.kankan.vivo.R;

public class ProfileChoiceDialog extends Dialog implements DialogInterface.OnKeyListener{
    private ListView listView;
    private ImageView closeButton;
    private ProfileChoiceAdapter choiceAdapter;
    private String[] choices;
    /**
     * Row index shown with the selected icon; it is updated only when a row is tapped.
     */
    private int selectedChoice;
    private ProfileChoiceListener choiceListener;        
    /**
     * Kept for the adapter, which inflates its rows with this context.
     */
    private Context context;
    public interface ProfileChoiceListener {
        void onProfileSelected(int profileIndex);
    }

    private void initViews(){
        closeButton = (ImageView)findViewById(R.id.dialog_close_btn);
        closeButton.setOnClickListener(closeClickListener);
        listView = (ListView)findViewById(R.id.profile_choice_list);        
        choiceAdapter = new ProfileChoiceAdapter();
        listView.setAdapter(choiceAdapter);
        listView.setOnItemClickListener(itemClickListener);
    }
    
    public ProfileChoiceDialog(Context context, String[] profiles, int currentIndex) {
        super(context);
        this.context = context;
        this.choices = profiles;
        this.selectedChoice = currentIndex;
        // Not cancelable, so the back key is consumed in onKey, which dismisses the dialog itself.
        this.setCancelable(false);
        this.setOnKeyListener(this);
    }
    
    public void setOnProfileChoiceListener(ProfileChoiceListener choiceListener) {
    	this.choiceListener = choiceListener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// The title feature has to be requested before setContentView, or the window rejects the
    	// request.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(R.layout.detail_profile_choice_dialog);
    	initViews();
    }
    
    class ProfileChoiceAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            // A null profile array gives an empty list, so getItem and getView are never asked for
            // a row.
            return choices != null ? choices.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return choices[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChoiceItemHolder itemHolder;
            // Recycled rows reuse the holder stored in the tag, which avoids repeated findViewById
            // calls. Only new rows are inflated and given a fixed 200-pixel height.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.detail_profile_choice_item, null);
                itemHolder = new ChoiceItemHolder();
                itemHolder.title = (TextView)convertView.findViewById(R.id.profile_text);
                itemHolder.checkIcon = (ImageView)convertView.findViewById(R.id.profile_check);
                convertView.setTag(itemHolder);
                convertView.setLayoutParams(new AbsListView.LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, 200));
            } else {
                itemHolder = (ChoiceItemHolder)convertView.getTag();
            }
            
            itemHolder.title.setText(choices[position]);
            // Every bound row resets its icon, so a recycled row that was once checked does not
            // keep the wrong image.
            if (position == selectedChoice) {
                itemHolder.checkIcon.setImageResource(R.drawable.detail_profile_selected);
            } else {
                itemHolder.checkIcon.setImageResource(R.drawable.detail_profile_unselected);
            }
            return convertView;
        }
        
    }
        
    class ChoiceItemHolder {
        TextView title;
        ImageView checkIcon;
    }
    
    View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            dismiss();
        }
    };
    
    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            // The dialog is dismissed before the listener runs, so the listener sees the dialog
            // already closed and receives the tapped position. For example, tapping the third row
            // reports 2.
            selectedChoice = position;
            dismiss();
            if (choiceListener != null) {
                choiceListener.onProfileSelected(selectedChoice);
            }
        }
    };

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false; 
        // Consumes the back key and dismisses the dialog directly, since setCancelable(false)
        // turns off the default back handling. Other keys return false and get normal processing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            result = true;
            dialog.dismiss();
        }
        return result;
    }
}
