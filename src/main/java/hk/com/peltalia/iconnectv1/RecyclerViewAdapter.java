/*
 * Fills the navigation drawer's list from a titles array and an icon array, and turns a tapped row
 * into a screen change. onBindViewHolder finds each row's icon through the fixed iconTitles order,
 * so the titles passed in can be any subset of that list. A tap in ViewHolder passes the row's
 * title to openMenuItem, which closes the drawer, then swaps the main container's fragment, opens
 * the settings dialog or finishes the activity. dialogSetting keeps its dialog open until a whole
 * number of zero or more is entered, then stores it in shared preferences and in Globals.
 */
package hk.com.peltalia.iconnectv1;

import CaldeZo.CaldeZo;
import CyvaRia.CyvaRia;
import ElreTec.ElreTec;
import LannoVel.MainActivityQR;
import Linen.Linen;
import LostAndFound.MainLostAndFound;
import MiniBar.Minibar;
import RoomStatus.MaidStatus;
import TelleNex.TelleNex;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

/**
 * Drawer menu: one row per title with its icon; a tap closes the drawer and shows the title's screen.
 */
public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    //the titles in the order of their icons in R.array.navDrawerIcons
    private static final List<String> iconTitles = Arrays.asList("Room Allocation", "Room Status",
            "MiniBar", "SeldeLia", "Linen Records", "Job Dispatch", "Adhoc Message", "QR Duty In/Out",
            "Upload Photo/Video", "Create Job", "Lost and found", "Add DM Log", "Setting", "Exit");

    /**
     * titles fixes which rows appear and in what order; icons is indexed by iconTitles, not by
     * row; activity supplies the drawer, the fragment manager and the preferences.
     */
    String[] titles; TypedArray icons; MainActivity activity;

    public RecyclerViewAdapter(String[] titles, TypedArray icons, MainActivity activity) {
        this.titles = titles;
        this.icons = icons;
        this.activity = activity;
    }

    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView navTitle; ImageView navIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            navTitle = (TextView) itemView.findViewById(R.id.navTitle);
            navIcon = (ImageView) itemView.findViewById(R.id.navIcon);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Maps the row's current adapter position back to its title, so openMenuItem works on
            // titles rather than positions.
            openMenuItem(titles[getAdapterPosition()]);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.navrow, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.navTitle.setText(titles[position]);
        // The icon index is the title's place in iconTitles, not the row position: with titles
        // {"Room Status", "Exit"}, row 1 gets icon 13.
        holder.navIcon.setImageDrawable(icons.getDrawable(iconTitles.indexOf(titles[position])));
    }

    @Override
    public int getItemCount() {
        return titles.length;
    }

    public void openMenuItem(String title) {
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawerMainActivity);
        drawerLayout.closeDrawers();

        // Stays null for Setting, Exit and any title without a branch here, such as Upload
        // Photo/Video or Add DM Log, so no fragment transaction runs for them.
        Fragment fragment = null;
        if (title.equals("Room Allocation")) {
            fragment = new CyvaRia();
        } else if (title.equals("Room Status")) {
            fragment = new MaidStatus();
        } else if (title.equals("MiniBar") || title.equals("SeldeLia")) {
            fragment = new Minibar();
        } else if (title.equals("Linen Records")) {
            fragment = new Linen();
        } else if (title.equals("Job Dispatch")) {
            fragment = CaldeZo.newInstance(0);
        } else if (title.equals("Adhoc Message")) {
            fragment = new TelleNex();
        } else if (title.equals("QR Duty In/Out")) {
            fragment = new MainActivityQR();
        } else if (title.equals("Create Job")) {
            fragment = new ElreTec();
        } else if (title.equals("Lost and found")) {
            fragment = new MainLostAndFound();
        } else if (title.equals("Setting")) {
            dialogSetting();
        } else if (title.equals("Exit")) {
            activity.finish();
        }

        if (fragment != null) {
            //Job Dispatch sets it back to true; push messages refresh only that screen
            Globals.getInstance().setOnJobDispatchPage(false);
            // Removes each fragment the manager lists, not just the one in containerView, so
            // nothing from the previous screen stays added.
            for (Fragment old : activity.getSupportFragmentManager().getFragments()) {
                activity.getSupportFragmentManager().beginTransaction().remove(old).commit();
            }
            activity.getSupportFragmentManager().beginTransaction()
                    .replace(R.id.containerView, fragment).commit();
        }
    }

    //sets the days of message history kept, which MainActivity.restorePrefs reads
    public void dialogSetting() {
        final Globals g = Globals.getInstance();
        String language = g.getLanguage();
        String title = "Days of message history kept";
        String ok = "OK", cancel = "Cancel";
        final String errorMsg;
        // Any other language value, null included, keeps the English strings. errorMsg is final so
        // that the click listener below can read it.
        if ("hk".equals(language)) {
            title = "訊息記錄保留日數"; ok = "確定"; cancel = "取消";
            errorMsg = "請輸入整數日數。";
        } else if ("cn".equals(language)) {
            title = "消息记录保留日数"; ok = "确定"; cancel = "取消";
            errorMsg = "请输入整数日数。";
        } else {
            errorMsg = "Please enter a whole number of days.";
        }

        final View alert_view = LayoutInflater.from(activity).inflate(R.layout.setting, null);
        final EditText etDay = (EditText) alert_view.findViewById(R.id.deletehistoryday);
        etDay.setText("" + g.getDeleteHistoryDay());

        AlertDialog.Builder base = new AlertDialog.Builder(activity);
        base.setTitle(title);
        base.setView(alert_view);
        // The positive button gets its own listener after show(), because the builder's handler
        // would dismiss the dialog even on bad input.
        base.setPositiveButton(ok, null);
        base.setNegativeButton(cancel, null);
        final AlertDialog dialog = base.create();
        dialog.show();
        // getButton only returns the button once the dialog is shown, so this call must follow
        // show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int day;
                // Text that is not an int becomes -1, whether empty, "abc" or too large for int
                // such as "99999999999". The single check below then rejects it along with
                // negatives like "-3". Input " 7 " is trimmed to 7, and 0 is accepted.
                try {
                    day = Integer.parseInt(etDay.getText().toString().trim());
                } catch (NumberFormatException e) {
                    day = -1;
                }
                // Shows the error inside the dialog and returns without closing it, so the value
                // can be corrected.
                if (day < 0) {
                    ((TextView) alert_view.findViewById(R.id.errorMessage)).setText(errorMsg);
                    return;
                }
                activity.getSharedPreferences("username", Context.MODE_PRIVATE).edit().putInt("deletehistoryday", day).apply();
                g.setDeletehistoryday(day);
                dialog.dismiss();
            }
        });
    }
}
