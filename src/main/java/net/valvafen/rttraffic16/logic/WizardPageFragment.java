package net.valvafen.rttraffic16.logic;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import net.valvafen.rttraffic16.R;

/**
 * A fragment representing a single step in the wizard. The fragment shows the
 * layout matching its page number.
 */
public class WizardPageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";
	
	/** LOCAL TAG */
	private static final String TAG = "WizardPageFragment";

	/**
	 * The fragment's page number, which is set to the argument value for
	 * {@link #ARG_PAGE}.
	 */
	private int mPageNumber;

	/**
	 * Static, so it is shared by all pages, and each create call replaces it with the latest
	 * parent context.
	 */
	private static Context mContext;

	/**
	 * Factory method for this fragment class. Constructs a new fragment for the
	 * given page number.
	 */
	public static WizardPageFragment create(int pageNumber,
			Context parentContext) {
		WizardPageFragment fragment = new WizardPageFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_PAGE, pageNumber);
		fragment.setArguments(args);
		mContext = parentContext;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read from the arguments, which the framework keeps when it re-creates the fragment.
		mPageNumber = getArguments().getInt(ARG_PAGE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
         
		
		// mPageNumber is zero-based: 0 maps to wizard_p1 and 4 to wizard_p5, and any value outside
		// 0..4 falls back to wizard_p1.
		int LayoutId;
		
		// Pick the layout for this page
		if ( mPageNumber + 1 == 1)
			LayoutId = R.layout.wizard_p1;
		else if ( mPageNumber + 1 == 2)
			LayoutId = R.layout.wizard_p2;
		else if ( mPageNumber + 1 == 3)
			LayoutId = R.layout.wizard_p3;
		else if ( mPageNumber + 1 == 4)
			LayoutId = R.layout.wizard_p4;
		else if ( mPageNumber + 1 == 5)
			LayoutId = R.layout.wizard_p5;
		else
			LayoutId = R.layout.wizard_p1;
 
		  
		// attachToRoot is false because the pager adds the returned view itself.
		return inflater.inflate(
				LayoutId, container, false);
	}

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}

}
