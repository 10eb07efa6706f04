/*
 * Lists access requests as cards in a RecyclerView, built from the RequestAccess list handed to
 * the constructor. onCreate copies each request into a display item through initializeList, and
 * onCreateView wires those items to MyAdapterTab. For received requests the adapter shows approve
 * and decline buttons on pending rows. Pressing one stores the row's encounter id and requester
 * email in static fields, sets the ScreenFlow mode to approve or decline, and opens
 * FaceCaptureNew. The isReceivedCard flag, fixed at construction, decides which buttons and status
 * text the rows show.
 */
package com.prirorel.federatedid;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirorel.fedlib.RequestAccess;

import java.util.ArrayList;
import java.util.logging.Logger;

public class CardFragmentAllRequest_fltr extends Fragment {
    final static private Logger LOG = Logger.getLogger("global");

    RecyclerView MyRecyclerViewTab;
    /**
     * These static fields carry the chosen row's requesterEmail and encounterShortId to the
     * face-capture screen. They are shared by all instances and outlive this fragment.
     */
    public static String reqemailForApprove ="";
    public static ArrayList<String> encList = new ArrayList<String>();

    public ArrayList<TobeDisplayInCardViewRequestAccess> listitems = new  ArrayList<>();
    public ArrayList<RequestAccess> requestAccessInfo=new  ArrayList<>();
    All_Request_fltr mCurrentActivity = null;
    boolean isReceivedCard;
    /**
     * The framework needs a public no-argument constructor to recreate a fragment; built this way,
     * requestAccessInfo stays empty and no cards appear.
     */
    public CardFragmentAllRequest_fltr(){
    }

    /**
     * The list reference is stored as given, not copied, so initializeList reads whatever it holds
     * when onCreate runs.
     */
    public CardFragmentAllRequest_fltr(All_Request_fltr mCurrentActivity,
                                  ArrayList<RequestAccess> requestAccessInfo,boolean isReceivedCard) {
        this.mCurrentActivity =  mCurrentActivity;
        this.requestAccessInfo=requestAccessInfo;
        this.isReceivedCard=isReceivedCard;
    }

    @Override
    public void onCreate (Bundle icicle) {
        super.onCreate(icicle);

        initializeList();
        // Sets the host activity's title each time the fragment is created.
        getActivity().setTitle("File Attachments");
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle bundle) {

        View view = inflater.inflate(R.layout.fragment_card, container, false);
        MyRecyclerViewTab= view.findViewById(R.id.cardView);
        MyRecyclerViewTab.setHasFixedSize(true);
        // use a linear layout manager
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        // The adapter is attached only when there is at least one item; with none, the
        // RecyclerView stays empty.
        if(listitems.size() > 0 & MyRecyclerViewTab !=null) {
            MyAdapterTab adapter=new MyAdapterTab(listitems);
            MyRecyclerViewTab.setAdapter(adapter);
        }
        MyRecyclerViewTab.setLayoutManager(llm);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
    }

    public void initializeList(){
        // Clearing first keeps repeated calls from duplicating rows, leaving one display item per
        // request in the same order.
        listitems.clear();
        for(int i=0;i<requestAccessInfo.size();i++) {
            TobeDisplayInCardViewRequestAccess item=new TobeDisplayInCardViewRequestAccess();
            try {
                item.comment = requestAccessInfo.get(i).comment;
                item.message = requestAccessInfo.get(i).message;
                item.requesterEmail = requestAccessInfo.get(i).requesterEmail;
                item.encounterShortId = requestAccessInfo.get(i).encounterShortId; // enc key
                item.approvedMsg=requestAccessInfo.get(i).approvedMsg;
            }catch(Exception e ){
                e.printStackTrace();
            }
            listitems.add(item);
        }

    }


    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        super.onActivityResult(requestCode, resultCode, data);
    }


    ////////////////////////////////// INTERNAL CLASS //////////////////////////////////

    public class MyAdapterTab extends RecyclerView.Adapter<MyViewHolder> {
        /**
         * Shares the fragment's listitems list rather than holding a copy.
         */
        private ArrayList<TobeDisplayInCardViewRequestAccess> list;

        public MyAdapterTab(ArrayList<TobeDisplayInCardViewRequestAccess> list) {
            this.list = list;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_info_request_access ,
                    viewGroup, false);
            // Every card gets the same bordered background, whatever its status.
            view.setBackgroundResource(R.drawable.rect_blue_border_l);
            return new MyViewHolder(view);
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, final int position) {
            myViewHolder.comment.setText(list.get(position).comment);
            myViewHolder.message.setText(list.get(position).message);
            myViewHolder.requesterEmail.setText(list.get(position).requesterEmail);
            myViewHolder.encounterShortId.setText(list.get(position).encounterShortId);
            myViewHolder.approvedMsg.setText(list.get(position).approvedMsg);
            // First pass on status colour: an "APPROVED" status, trimmed and in any case, gets the
            // approved colour, and anything else, null included, is drawn in grey.
            if(list.get(position).approvedMsg != null &&
                    list.get(position).approvedMsg.trim().equalsIgnoreCase("APPROVED")){
                myViewHolder.approvedMsg.setTextColor(Color.parseColor("#16D16E"));
            }else{
                myViewHolder.approvedMsg.setTextColor(Color.GRAY);
            }

            // Show approve/decline buttons only for pending received requests
            if(isReceivedCard) {
                if ("PENDING".equalsIgnoreCase(list.get(position).approvedMsg)) {
                    myViewHolder.approve_btn.setVisibility(View.VISIBLE);
                    myViewHolder.declined_btn.setVisibility(View.VISIBLE);
                    myViewHolder.approvedMsg.setVisibility(View.INVISIBLE);
                } else {
                    myViewHolder.approve_btn.setVisibility(View.INVISIBLE);
                    myViewHolder.declined_btn.setVisibility(View.INVISIBLE);
                    if ("APPROVED".equalsIgnoreCase(list.get(position).approvedMsg)) {
                        myViewHolder.approvedMsg.setTextColor(Color.parseColor("#16D16E"));
                    }
                    if ("DECLINE".equalsIgnoreCase(list.get(position).approvedMsg)) {
                        myViewHolder.approvedMsg.setTextColor(Color.RED);
                    }
                    myViewHolder.approvedMsg.setVisibility(View.VISIBLE);
                }
            }

            // This listener replaces the empty one the holder set on the same card view; after the
            // debounce check it only logs the position.
            myViewHolder.itemView.findViewById(R.id.cardViewRequestAccess).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // CARD click
                    ApplicationClass applicationClass=(ApplicationClass)mCurrentActivity.getApplicationContext();
                    // The shared debouncer can reject rapid repeated taps before anything else
                    // runs.
                    if (!applicationClass.mDebouncedClickListener.canClick(v)) {
                        return;
                    }

                    System.out.println(">>>>Card clicked "+position);
                }
            });

            myViewHolder.itemView.findViewById(R.id.approve_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new one-element list replaces encList on every press, so it holds only
                    // this row's encounter id alongside its requester email.
                    encList = new ArrayList<String>();
                    encList.add(list.get(position).encounterShortId);
                    reqemailForApprove = list.get(position).requesterEmail;
                    // The approve and decline handlers differ only in the ScreenFlow mode set
                    // here.
                    ScreenFlow.mScreenFlow_others = ScreenFlow.SCREENFLOW_OTHERS.OTHER_APPROVE;
                   Intent intent = new Intent(getActivity(), FaceCaptureNew.class);
                    intent.putExtra("from", "AllRequest_ApproveRecect");
                    // Request code 200 comes back to this fragment's onActivityResult, which only
                    // passes the result to the superclass.
                    startActivityForResult(intent, 200);
                }
            });

            myViewHolder.itemView.findViewById(R.id.declined_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    encList = new ArrayList<String>();
                    encList.add(list.get(position).encounterShortId);
                    reqemailForApprove = list.get(position).requesterEmail;
                    ScreenFlow.mScreenFlow_others=ScreenFlow.SCREENFLOW_OTHERS.OTHER_DECLINE;
                    Intent intent = new Intent(getActivity(), FaceCaptureNew.class);
                    intent.putExtra("from", "AllRequest_ApproveRecect");
                    startActivityForResult(intent, 200);
                }
            });

            SetEditViewAndDelete(myViewHolder,position);
        }

        void SetEditViewAndDelete(MyViewHolder holder,int position){}

        @Override
        public int getItemCount() {
            // One card per display item.
            return list.size();
        }

    }

    /**
     * Looks up each card's views once: ids s1 to s4 map to comment, message, requester email and
     * encounter id, and pendingTxt holds the status text.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView comment,message,requesterEmail,encounterShortId;
        private CardView cardView;
        private Button approve_btn;private  Button declined_btn;private TextView approvedMsg;

        public MyViewHolder(View itemView) {
            super(itemView);

            comment = itemView.findViewById(R.id.s1);
            message = itemView.findViewById(R.id.s2);
            requesterEmail = itemView.findViewById(R.id.s3);
            encounterShortId = itemView.findViewById(R.id.s4);

            cardView = itemView.findViewById(R.id.cardViewRequestAccess);
            approve_btn = itemView.findViewById(R.id.approve_btn);
            declined_btn = itemView.findViewById(R.id.declined_btn);
            approvedMsg = itemView.findViewById(R.id.pendingTxt);

            // Initial visibility follows isReceivedCard; for received cards, onBindViewHolder then
            // adjusts it per row.
            if(isReceivedCard) {
                approve_btn.setVisibility(View.VISIBLE);
                declined_btn.setVisibility(View.VISIBLE);
                approvedMsg.setVisibility(View.INVISIBLE);
            }else {
                approve_btn.setVisibility(View.INVISIBLE);
                declined_btn.setVisibility(View.INVISIBLE);
                approvedMsg.setVisibility(View.VISIBLE);
            }

            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }
    }


}
