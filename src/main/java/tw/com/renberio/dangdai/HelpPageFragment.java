/*
 * Displays one help image loaded from the app's assets, with the asset file name carried in the
 * fragment's arguments.
 */
package tw.com.renberio.dangdai;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import tw.com.ralvotra.utility.SystemUtility;

public class HelpPageFragment extends Fragment {
    private static final String IMAGE_FILE_KEY = "Arg1";

    /**
     * Stores the file name in the arguments bundle rather than a field, because the framework
     * restores arguments when it recreates the fragment.
     */
    public static HelpPageFragment newIntance(String strImageFile) {

        Bundle arguments = new Bundle();
        arguments.putString(IMAGE_FILE_KEY, strImageFile);

        HelpPageFragment fragment = new HelpPageFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_page, container, false);

        // Get parameters from arguments
        String strImageFile = null;
        Bundle args = getArguments();
        if(args!=null){
            strImageFile = args.getString(IMAGE_FILE_KEY, null);
        }

        ImageView imageView = view.findViewById(R.id.image_help_page);
        // With no file name, the inflated layout is returned with its image view left unchanged.
        if (imageView != null && strImageFile!=null) {
            imageView.setImageBitmap(SystemUtility.loadBitmapFromAssets(getActivity(), strImageFile));
        }
        return view;
    }
}
