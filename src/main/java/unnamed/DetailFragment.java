/*
 * Renders the item of the activity's shared DetailViewModel into a single TextView. An error
 * detail shows only its error. Otherwise the HTML text is parsed, each link is rewired to post a
 * ClickUrlEvent, and a sticky ChangeTitleEvent with the item's title follows.
 */
package unnamed;

import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sylerel.medical.app.ui.detailscreen.DetailViewModel;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the text of the detail that the activity's DetailViewModel loads.
 */
public class DetailFragment extends Fragment {

    public static DetailFragment newInstance(Bundle bundle) {
        DetailFragment fragment = new DetailFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView textView = new TextView(getContext());
        // Without this movement method, taps on the clickable spans never reach onClick.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The activity's scope yields the same model instance the activity loads, so this fragment
        // never loads anything itself.
        DetailViewModel detailViewModel = ViewModelProviders.of(getActivity()).get(DetailViewModel.class);
        detailViewModel.getDetail().observe(this, detail -> {
            if (!detail.error.isEmpty()) {
                textView.setText(detail.error);
                return;
            }
            // Links open in the app: the activity gets each tap as a ClickUrlEvent
            Spannable text = (Spannable) Html.fromHtml(detail.text);
            // getSpans returns an array, so removing spans inside the loop does not disturb the
            // loop. Removing each URLSpan also keeps its own click, which starts a view intent,
            // from firing.
            for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
                text.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        EventBus.getDefault().post(new ClickUrlEvent(span.getURL()));
                    }
                }, text.getSpanStart(span), text.getSpanEnd(span), 0);
                text.removeSpan(span);
            }
            textView.setText(text);
            // Sticky, so a subscriber that registers after this post still gets the latest title;
            // an error detail posts no title.
            EventBus.getDefault().postSticky(new ChangeTitleEvent(detail.title, false));
        });
        return textView;
    }
}
