/*
 * Lists a group's participants in sections. onCreate reads the account, token, course, forum and
 * role from the intent, asks the ReactionViewModel to fetch, and observes two LiveData streams.
 * labelData rebuilds the sections and refreshes the adapter. errorLiveData shows an error dialog,
 * and dismissing that dialog fetches again. Tapping a participant opens a user detail dialog for
 * that user in the current course.
 */
package com.dorvora.android.acmobileandroidzebra.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.DismissListener;
import app.dialog.ErrorDialogFragment;
import app.course.ReactionViewModel;
import app.net.DialogPrefs;

import com.dorvora.android.acmobileandroidzebra.adapter.GroupParticipantAdapter;

import participant.Participant;
import participant.ParticipantResult;
import participant.ParticipantSection;

import com.dorvora.android.acmobileandroidzebra.R;
import com.dorvora.android.acmobileandroidzebra.fragment.UserDetailDialogFragment;
import com.dorvora.android.acmobileandroidzebra.util.TextUtil;

import api.model2.LabelFlag;

import java.util.ArrayList;
import java.util.Locale;

public class GroupParticipantActivity extends StatusBarBaseActivity implements GroupParticipantAdapter.ParticipantClickListener, DismissListener {
    /**
     * Obtained from a ViewModelProvider scoped to this activity, so the view model and its
     * LiveData outlive configuration changes.
     */
    ReactionViewModel viewModel;
    private String accountId;
    private String authToken;
    private int fid;
    private int courseId;
    private int roleType;
    private String title;
    /**
     * The adapter is given this same list object, so showParticipants refills it in place and
     * calls refresh instead of building a new adapter.
     */
    private ArrayList<ParticipantSection> participants = new ArrayList<>();
    private ProgressBar progressBar;
    private RecyclerView participantList;
    private GroupParticipantAdapter participantAdapter;
    private ErrorDialogFragment errorDialog;
    public static String SHOW_HIDE_PAYLOAD_KEY = "PAYLOAD_SHOW_HIDE";

    public GroupParticipantActivity(){}

    private void setupParticipantList(ArrayList<ParticipantSection> sections){
        participantAdapter = new GroupParticipantAdapter(this, sections, this);
        participantList.setAdapter(participantAdapter);
        participantList.setLayoutManager(new LinearLayoutManager(this));
    }

    private void showParticipants(final ParticipantResult participants){
        progressBar.setVisibility(View.GONE);
        // A null result only hides the progress bar and leaves the previous sections on screen.
        if(participants != null){
            this.participants.clear();
            // Sections come from the map keys "Students", "Staff", "Faculty", "References" and
            // "Outsiders", and a missing key gives that section a null list. Only the Students
            // section is built with Boolean.TRUE.
            this.participants.add(new ParticipantSection(getString(R.string.students), getString(R.string.student_mention_memo), (ArrayList) participants.getParticipantMap().get("Students"), Boolean.TRUE));
            // The Staff section appears only for role types 2 and 3. With the default of -1 from a
            // missing extra it is left out, giving four sections instead of five.
            if(roleType == 2 || roleType == 3){
                this.participants.add(new ParticipantSection(getString(R.string.staff), getString(R.string.staff_mention_memo), (ArrayList) participants.getParticipantMap().get("Staff"), Boolean.FALSE));
            }
            this.participants.add(new ParticipantSection(getString(R.string.professor_TA), getString(R.string.faculty_mention_memo), (ArrayList) participants.getParticipantMap().get("Faculty"), Boolean.FALSE));
            this.participants.add(new ParticipantSection(getString(R.string.readonly_students), getString(R.string.references_mention_memo), (ArrayList) participants.getParticipantMap().get("References"), Boolean.FALSE));
            this.participants.add(new ParticipantSection(getString(R.string.not_register_in_forum), getString(R.string.student_not_participants_in_group), (ArrayList) participants.getParticipantMap().get("Outsiders"), Boolean.FALSE));
            participantAdapter.refresh();
        }
    }

    private void onViewModelError(final LabelFlag flag){
        if (flag.getEnabled()){
            // An error flag whose getEnabled() is false is ignored. The dialog is also skipped
            // while DialogPrefs reports that a dialog is showing, so repeated errors do not stack
            // dialogs.
            if (errorDialog != null && !DialogPrefs.isShowingDialog(this)){
                errorDialog.show(getSupportFragmentManager(), "");
            }
        }
    }

    private void loadParticipants(){
        progressBar.setVisibility(View.VISIBLE);
        // The result arrives asynchronously through labelData, and showParticipants hides the
        // progress bar again.
        viewModel.fetchRange(accountId, authToken, courseId, fid);
    }

    @Override
    public void onParticipantClick(Participant participant) {
        UserDetailDialogFragment dialog = UserDetailDialogFragment.newInstance(accountId, authToken, participant.getUserId(), participant.getName(), courseId, true);
        dialog.show(getSupportFragmentManager(), "dialog");
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_participant);

        progressBar = findViewById(R.id.pbLoading);
        participantList = findViewById(R.id.rvGroupParticipant);

        ViewModelProvider provider = new ViewModelProvider(this);
        viewModel = provider.get(ReactionViewModel.class);

        Intent intent = getIntent();
        accountId = intent.getStringExtra("accountId");
        title = intent.getStringExtra("title");
        authToken = intent.getStringExtra("authToken");
        // Missing ids default to -1 and are passed to the fetch as they are.
        courseId = intent.getIntExtra("courseId", -1);
        fid = intent.getIntExtra("fid", -1);
        roleType = intent.getIntExtra("roleType", -1);

        // The fetch starts before the adapter is attached and before the observers are registered.
        // LiveData hands an observer the latest value when it starts observing, so an earlier
        // result still reaches showParticipants.
        loadParticipants();
        setupParticipantList(participants);

        viewModel.labelData.observe(this, this::showParticipants);

        String lang = Locale.getDefault().getDisplayLanguage();
        // The error text is chosen by comparing the default locale's display-language name with
        // "English"; any other name selects the Japanese text.
        String msg = (lang.equals("English") ? TextUtil.ERROR_ENG : TextUtil.ERROR_JAPAN).getString();
        errorDialog = ErrorDialogFragment.newInstance(msg, this);
        // With this activity as the dismiss listener, closing the dialog calls onDismiss, which
        // starts a new fetch.
        errorDialog.setDismissListener((DismissListener) this);

        viewModel.errorLiveData.observe(this, this::onViewModelError);
        setToolbarTitle(title, true);
    }

    @Override
    public void onDismiss() {
        loadParticipants();
    }
}
