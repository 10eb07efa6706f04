/*
 * Shows a list of custodian permissions as cards in a RecyclerView, one card per permission entry
 * handed in by the host CustodianPermissions activity. onCreate turns the entries into display
 * rows through initializeList, and onCreateView attaches an adapter over those rows. Each card
 * shows an email and a formatted validation time, plus a remove button whose enabled state follows
 * the host's add_person view. Pressing remove opens a delete-confirmation activity unless the
 * row's email is the current person's own.
 */
package com.prirorel.federatedid;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorel.fedlib.CustodianPermissionAndExpiration;
import com.prirorel.fedlib.FedLibController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Logger;

public class CardFragmentPermissions extends Fragment {

    private static final Logger LOG = Logger.getLogger(Logger.GLOBAL_LOGGER_NAME);
    RecyclerView MyRecyclerViewTab;
    public ArrayList <TobeDisplayInCardViewPermissions> listitems = new ArrayList<>();
    public List<CustodianPermissionAndExpiration> custodianPermissionAndExpirations = new ArrayList <>();
    CustodianPermissions mCurrentActivity = null;
    String purpose;
    ApplicationClass mApp;
    public CardFragmentPermissions() {

    }

    /**
     * Creates new card fragment from custodian permission and expiration
     *
     * @param mCurrentActivity
     * @param permissions
     */
    @SuppressLint("ValidFragment")
    public CardFragmentPermissions(CustodianPermissions mCurrentActivity, List<CustodianPermissionAndExpiration> permissions, String purpose) {
        this.mCurrentActivity=mCurrentActivity;
        // A null list becomes an empty one, so initializeList loops zero times instead of failing.
        this.custodianPermissionAndExpirations = (permissions != null) ? permissions : new ArrayList <>();
        this.purpose = purpose;
        // The cast needs the application object to be an ApplicationClass; any other type throws
        // ClassCastException here.
        mApp = (ApplicationClass) mCurrentActivity.getApplicationContext();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host is taken again here, as a fragment rebuilt after the activity is recreated
        // comes through the no-argument constructor.
        mCurrentActivity = (CustodianPermissions) getActivity();
        // Runs before onCreateView, so the rows exist when the adapter is built. A fragment made
        // through the no-argument constructor has an empty entry list and gets no rows.
        initializeList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_card, container, false);
        MyRecyclerViewTab = view.findViewById(R.id.cardView);
        MyRecyclerViewTab.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) layoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        // Read from the host at view creation and handed to the adapter, which keeps it alongside
        // the rows.
        String custPermForLoggedInUser = mCurrentActivity.getmCustPermOfLoggedInUser();

        // An adapter is attached only when there is at least one row; with no rows the
        // RecyclerView has no adapter and shows nothing.
        if (listitems.size() > 0 & MyRecyclerViewTab !=null) {
            MyRecyclerViewTab.setAdapter(new MyAdapterTab(listitems,custPermForLoggedInUser));
        }
        MyRecyclerViewTab.setLayoutManager(layoutManager);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }



    public void initializeList(){
        // Clearing first keeps repeated calls from duplicating rows.
        listitems.clear();
        for(int i = 0; i< custodianPermissionAndExpirations.size(); i++) {
            TobeDisplayInCardViewPermissions item =new TobeDisplayInCardViewPermissions();
            // If a getter throws, the trace is printed and the item is still added. Fields not yet
            // assigned keep the values the item was constructed with.
            try {
                item.mEmailForPermission = custodianPermissionAndExpirations.get(i).getEmail();
                item.mValidationTime = custodianPermissionAndExpirations.get(i).getValidationTime();
                item.permission = custodianPermissionAndExpirations.get(i).permission;

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Exactly one row is added per entry, so row positions match the entry indexes.
            listitems.add(item);

        }
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView mEmailForPermission, mValidationTime, header;
        public Button remove_permission;
        public ProgressBar progressBar_cyclic;
        private CardView cardView;

        /**
         * Looks up the card's views once, so binding reuses them rather than searching the layout
         * again.
         */
        public MyViewHolder(View view) {
            super(view);
            mEmailForPermission = view.findViewById(R.id.mEmailForPermission);
            remove_permission = view.findViewById(R.id.remove_permission);
            mValidationTime = view.findViewById(R.id.mValidationTime);
            cardView = view.findViewById(R.id.cardView1);
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }

    /**
     * Holds the very list passed in, which is the fragment's listitems, so the adapter and the
     * fragment share one row list.
     */
    public class MyAdapterTab extends RecyclerView.Adapter<MyViewHolder> {
        private String mPermForLoggedInUser;

        private ArrayList <TobeDisplayInCardViewPermissions> list;

        public MyAdapterTab(ArrayList <TobeDisplayInCardViewPermissions> list, String permForLoggedInUser) {
            this.list = list;
            mPermForLoggedInUser = permForLoggedInUser;
        }

        @Override
        public MyViewHolder onCreateViewHolder(final ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_info_permissions, parent, false);
            // Applied to every new card, so all cards share the same bordered background.
            view.setBackgroundResource(R.drawable.rect_blue_border_l);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final MyViewHolder viewHolder, int i) {

            viewHolder.mEmailForPermission.setText(list.get(i).mEmailForPermission);
            String mTime=list.get(i).mValidationTime;

            // Strings of length 0 or 1, such as "" or "0", are shown as they are. Longer values
            // must be a decimal count of milliseconds since the epoch, or Long.parseLong throws
            // NumberFormatException. They are rendered as day, abbreviated month and year in the
            // default locale and time zone.
            if(mTime.length()>1) {
                Date date = new Date(Long.parseLong(mTime));
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy");
                mTime = sdf.format(date);
            }
            viewHolder.mValidationTime.setText(mTime);

            // The remove button mirrors the host's add_person view. If add_person is INVISIBLE,
            // the button is dimmed and disabled. If it is VISIBLE or GONE, the button is enabled
            // with the normal border.
            if(mCurrentActivity.add_person.getVisibility()==View.INVISIBLE){
                viewHolder.itemView.findViewById(R.id.remove_permission).setBackgroundResource(R.drawable.rect_blue_border_dim);
                viewHolder.itemView.findViewById(R.id.remove_permission).setEnabled(false);
            }else{
                viewHolder.itemView.findViewById(R.id.remove_permission).setBackgroundResource(R.drawable.rect_blue_border_r);
                viewHolder.itemView.findViewById(R.id.remove_permission).setEnabled(true);
            }

            // A new listener is set on every bind, so a recycled card never keeps the previous
            // row's action. It captures the position it was bound at.
            viewHolder.itemView.findViewById(R.id.remove_permission).setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {

                    String custCreatorEmail = list.get(i).mEmailForPermission;
                    String personCreatorEmail = FedLibController.getInstance().getPersonEmail();
                    // The comparison ignores case. A row whose email matches the person's email
                    // gets a toast instead of the delete prompt.
                    boolean isCustCreatorEmailSameAsPersonCreatorEmail = personCreatorEmail.equalsIgnoreCase(custCreatorEmail);
                    if(!isCustCreatorEmailSameAsPersonCreatorEmail) {
                        Intent intent = new Intent(mCurrentActivity, PopUpAlertDeletePermission.class);
                        intent.putExtra("email", custCreatorEmail);
                        // Started from the fragment with request code 200, passing the row's email
                        // under the extra key "email".
                        startActivityForResult(intent, 200);
                        } else {
                            Toast.makeText(mCurrentActivity.getApplicationContext(), "You do not have permission to delete " + custCreatorEmail, Toast.LENGTH_LONG).show();
                       }
                            }
                });


            SetEditViewAndDelete(viewHolder,i);

        }


        @Override
        public int getItemCount() {
            // The row count always comes from the shared list the adapter was built with.
            return list.size();
        }

        void SetEditViewAndDelete(final MyViewHolder viewHolder, int i){
                    }

    }



}
