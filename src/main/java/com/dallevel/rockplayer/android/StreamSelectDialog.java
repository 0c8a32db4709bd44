/*
 * Shows the audio, video and subtitle streams as radio buttons in three groups and records the
 * index of the chosen stream in each. A caller fills the groups with the three setters, and each
 * setter rebuilds its group and preselects one button. When OK is pressed, onClick reads the
 * checked button in every group into the fields and dismisses the dialog. After that, the three
 * getters return the chosen indexes.
 */
package com.dallevel.rockplayer.android;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.dallevel.rockplayer.android.unified.lite.R;

import java.util.HashSet;

public class StreamSelectDialog extends Dialog implements
		android.view.View.OnClickListener {
	
	private Button okButton = null;
	/**
	 * -2 stays when the matching setter was never called; -1 means the setter got a null or empty
	 * set.
	 */
	private int audioStreamSelected = -2;
	private int videoStreamSelected = -2;
	private int subtitleStreamSelected = -2;
	
	public StreamSelectDialog(Context context) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.stream_select);
		
		okButton = (Button)findViewById(R.id.StreamSelectOk);
		okButton.setOnClickListener(this);
	}

	public int getAudioStreamIndex() {
		return audioStreamSelected;
	}
	
	/**
	 * Returns the index of the preselected stream, or -1 for a null or empty set, in which case
	 * the group is left untouched. Each button carries its StreamInfo as its tag so that onClick
	 * can read the index back.
	 */
	private int setStreams(int group, HashSet<StreamInfo> streams) {
		if (streams == null || streams.size() == 0)
			return -1;
		RadioGroup g = (RadioGroup)findViewById(group);
		// Clearing first makes a repeated setter call replace the buttons instead of adding to
		// them.
		g.removeAllViews();
		RadioButton rb = null;
		// A HashSet has no defined order, so the button order, and which stream ends up last and
		// preselected, follow the set's internal order.
		for (StreamInfo si : streams) {
			rb = new RadioButton(getContext());
			rb.setTag(si);
			rb.setText(si.desc);
			// id combines the stream type with its index
			rb.setId(si.type.ordinal() << 8 | si.index);
			// For example, a stream whose type ordinal is 1 and whose index is 3 gets the id
			// 1<<8|3 = 259.
			g.addView(rb);
		}
		// The last button added starts checked, and its stream is the selection until OK.
		g.check(rb.getId());
		return ((StreamInfo) rb.getTag()).index;
	}

	public void setAudioStreams(HashSet<StreamInfo> audioStreams) {
		// Until OK is pressed, the value is the checked stream's index (-1 for an empty set).
		// onClick replaces it with the stream checked then.
		audioStreamSelected = setStreams(R.id.StreamSelectAudioGroup, audioStreams);
	}
	
	public int getVideoStreamIndex() {
		return videoStreamSelected;
	}
	
	public void setVideoStreams(HashSet<StreamInfo> videoStreams) {
		videoStreamSelected = setStreams(R.id.StreamSelectVideoGroup, videoStreams);
	}
	
	public int getSubtitleStreamIndex() {
		return subtitleStreamSelected;
	}
	
	public void setSubtitleStreams(HashSet<StreamInfo> subtitleStreams) {
		subtitleStreamSelected = setStreams(R.id.StreamSelectSubtitleGroup, subtitleStreams);
	}
	
	@Override
	public void onClick(View v) {
		// Each group is read on its own; when nothing is checked, the lookup finds no button and
		// the value from the setter is kept.
		if (v == okButton) {
			RadioGroup g = (RadioGroup)findViewById(R.id.StreamSelectAudioGroup);
			if (g != null) {
				RadioButton b = (RadioButton)g.findViewById(g.getCheckedRadioButtonId());
				if (b != null) {
					audioStreamSelected = ((StreamInfo) b.getTag()).index;
				}
			}
			RadioGroup g1 = (RadioGroup)findViewById(R.id.StreamSelectVideoGroup);
			if (g1 != null) {
				RadioButton b = (RadioButton)g1.findViewById(g1.getCheckedRadioButtonId());
				if (b != null) {
					videoStreamSelected = ((StreamInfo) b.getTag()).index;
				}
			}
			RadioGroup g2 = (RadioGroup)findViewById(R.id.StreamSelectSubtitleGroup);
			if (g2 != null) {
				RadioButton b = (RadioButton)g2.findViewById(g2.getCheckedRadioButtonId());
				if (b != null) {
					subtitleStreamSelected = ((StreamInfo) b.getTag()).index;
				}
			}
			
			// Dismissing comes last, so all three fields already hold the final choices when the
			// dialog closes.
			dismiss();
		}
	}
}
