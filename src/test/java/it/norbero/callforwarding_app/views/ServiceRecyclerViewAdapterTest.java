package it.norbero.callforwarding_app.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import it.norbero.callforwarding_app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceRecyclerViewAdapterTest {

    @Test
    public void rowsShowTheirItemAndReportTapsWithTheirPosition() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setTheme(R.style.AppTheme);
        List<String> taps = new ArrayList<>();
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(new ServiceRecyclerViewAdapter(Arrays.asList(
                new ServiceRecyclerViewItem(ServiceRecyclerViewItem.Type.TITLE, "Today"),
                new ServiceRecyclerViewItem("id1", ServiceRecyclerViewItem.Type.CONTENT, "Front door", "From: <i>Flat 3</i>", "10:15", null, null, null, null)),
                activity, new ServiceRecyclerViewAdapter.OnItemClickListener() {
                    public void onClick(int position) {
                        taps.add("row " + position);
                    }
                    public void onRightImageClick(int position) {
                        taps.add("image " + position);
                    }
                }));
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        View title = list.findViewHolderForAdapterPosition(0).itemView;
        View content = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Today", ((TextView) title.findViewById(R.id.title)).getText().toString());
        assertNull("title rows have no subtitle", title.findViewById(R.id.subtitle));
        assertEquals("From: Flat 3", ((TextView) content.findViewById(R.id.subtitle)).getText().toString());
        assertEquals("10:15", ((TextView) content.findViewById(R.id.right_text)).getText().toString());

        content.performClick();
        content.findViewById(R.id.right_image).performClick();
        title.performClick();
        assertEquals(Arrays.asList("row 1", "image 1", "row 0"), taps);
    }
}
