/*
 * Tells the data binding runtime which generated ViewDataBinding class to build for a given
 * layout. A static table turns each R.layout id into a local index from 1 to 17. The single-view
 * getDataBinder switches on that index, checks that the root view's tag is the expected
 * "layout/<name>_0" string, and constructs the matching binding. Layouts missing from the table
 * give null. The array overload never builds a binding and only enforces the tag rule.
 * collectDependencies adds the base-adapters mapper.
 */
package com.solvilio.dataman.quicksetup;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.library.baseAdapters.DataBinderMapperImpl;

import com.solvilio.dataman.quicksetup.databinding.AboutBinding;
import com.solvilio.dataman.quicksetup.databinding.DataFormatBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.DeviceListFragmentBinding;
import com.solvilio.dataman.quicksetup.databinding.DeviceLogBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.FragmentContainerBinding;
import com.solvilio.dataman.quicksetup.databinding.HistoryBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.LoadingFlipperBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.MainDrawerBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.MainPagerBinding;
import com.solvilio.dataman.quicksetup.databinding.MessageDateBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.ProxyStateBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.ReadResultBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.StatisticsBinding;
import com.solvilio.dataman.quicksetup.databinding.TargetDecodingBinding;
import com.solvilio.dataman.quicksetup.databinding.ToolbarFragmentBinding;
import com.solvilio.dataman.quicksetup.databinding.UpdateButtonBindingImpl;
import com.solvilio.dataman.quicksetup.databinding.WebViewContainerBinding;

import java.util.ArrayList;
import java.util.List;

public class LayoutBinderMapper extends DataBinderMapper {
    /**
     * Keys are R.layout ids and values are local indices 1 to 17. SparseIntArray.get returns 0 for
     * a missing key, so 0 must never be used as an index; it means "not ours".
     */
    private static final SparseIntArray layoutIds;

    static {
        // Initial capacity 17 equals the number of entries put below, so the array does not need
        // to grow.
        layoutIds = new SparseIntArray(17) ;
        // Each index must match a case label in getDataBinder. Adding a layout needs both a new
        // entry here and a new case there, or the switch falls to default and returns null.
        layoutIds.put(R.layout.about_fragment, 1) ;
        layoutIds.put(R.layout.camera_fragment, 2) ;
        layoutIds.put(R.layout.connect_activity, 3) ;
        layoutIds.put(R.layout.connect_fragment, 4) ;
        layoutIds.put(R.layout.data_formatting_fragment, 5) ;
        layoutIds.put(R.layout.device_log_fragment, 6) ;
        layoutIds.put(R.layout.device_log_item, 7) ;
        layoutIds.put(R.layout.diagnostics_fragment, 8) ;
        layoutIds.put(R.layout.firmware_details_fragment, 9) ;
        layoutIds.put(R.layout.history_fragment, 10) ;
        layoutIds.put(R.layout.history_item, 11) ;
        layoutIds.put(R.layout.main_activity, 12) ;
        layoutIds.put(R.layout.proxy_activity, 13) ;
        layoutIds.put(R.layout.single_fragment_activity, 14) ;
        layoutIds.put(R.layout.stat_fragment, 15) ;
        layoutIds.put(R.layout.target_decoding_fragment, 16) ;
        layoutIds.put(R.layout.webview_fragment, 17) ;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Example: an unregistered layout id gives 0, fails the check below, and the method
        // returns null without looking at the view.
        int localId = layoutIds.get(layoutId) ;
        if(localId > 0) {
            Object tag = view.getTag() ;
            // A registered layout whose root view has no tag is treated as an error rather than a
            // null result.
            if(tag == null) {
                throw new RuntimeException("view must have a tag") ;
            } else {
                // Each case accepts only the tag with suffix _0. Any other tag value for that
                // layout throws IllegalArgumentException naming the layout and the tag received.
                switch(localId) {
                    case 1:
                        // equals is called on the string literal, so a tag that is not a String
                        // fails the comparison and reaches the throw instead of causing a
                        // ClassCastException.
                        if("layout/about_fragment_0".equals(tag)) {
                            return new AboutBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for about_fragment is invalid. Received: " + tag) ;
                    // From here on, several binding class names differ from their layout names.
                    // This switch is the only link between them, so keep each pairing intact when
                    // renaming either side.
                    case 2:
                        if("layout/camera_fragment_0".equals(tag)) {
                            return new MainPagerBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for camera_fragment is invalid. Received: " + tag) ;
                    case 3:
                        if("layout/connect_activity_0".equals(tag)) {
                            return new ToolbarFragmentBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for connect_activity is invalid. Received: " + tag) ;
                    case 4:
                        if("layout/connect_fragment_0".equals(tag)) {
                            return new DeviceListFragmentBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for connect_fragment is invalid. Received: " + tag) ;
                    case 5:
                        if("layout/data_formatting_fragment_0".equals(tag)) {
                            return new DataFormatBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for data_formatting_fragment is invalid. Received: " + tag) ;
                    case 6:
                        if("layout/device_log_fragment_0".equals(tag)) {
                            return new DeviceLogBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for device_log_fragment is invalid. Received: " + tag) ;
                    case 7:
                        if("layout/device_log_item_0".equals(tag)) {
                            return new MessageDateBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for device_log_item is invalid. Received: " + tag) ;
                    case 8:
                        if("layout/diagnostics_fragment_0".equals(tag)) {
                            return new LoadingFlipperBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for diagnostics_fragment is invalid. Received: " + tag) ;
                    case 9:
                        if("layout/firmware_details_fragment_0".equals(tag)) {
                            return new UpdateButtonBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for firmware_details_fragment is invalid. Received: " + tag) ;
                    case 10:
                        if("layout/history_fragment_0".equals(tag)) {
                            return new HistoryBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for history_fragment is invalid. Received: " + tag) ;
                    case 11:
                        if("layout/history_item_0".equals(tag)) {
                            return new ReadResultBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for history_item is invalid. Received: " + tag) ;
                    case 12:
                        if("layout/main_activity_0".equals(tag)) {
                            return new MainDrawerBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for main_activity is invalid. Received: " + tag) ;
                    case 13:
                        if("layout/proxy_activity_0".equals(tag)) {
                            return new ProxyStateBindingImpl(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for proxy_activity is invalid. Received: " + tag) ;
                    case 14:
                        if("layout/single_fragment_activity_0".equals(tag)) {
                            return new FragmentContainerBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for single_fragment_activity is invalid. Received: " + tag) ;
                    case 15:
                        if("layout/stat_fragment_0".equals(tag)) {
                            return new StatisticsBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for stat_fragment is invalid. Received: " + tag) ;
                    case 16:
                        if("layout/target_decoding_fragment_0".equals(tag)) {
                            return new TargetDecodingBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for target_decoding_fragment is invalid. Received: " + tag) ;
                    case 17:
                        if("layout/webview_fragment_0".equals(tag)) {
                            return new WebViewContainerBinding(component, view) ;
                        }

                        throw new IllegalArgumentException("The tag for webview_fragment is invalid. Received: " + tag) ;
                    // Cannot be reached while the table holds only 1 to 17, since localId is
                    // already known to be positive and every such value has a case.
                    default:
                        return null ;
                }
            }
        } else {
            return null ;
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // A null or empty array returns null without consulting the table.
        if(views != null && views.length != 0) {
            int localId = layoutIds.get(layoutId) ;
            // Only the first view's tag is inspected. For a registered layout this either throws
            // or, when that view is tagged, still returns null, because no binding is ever
            // constructed here.
            if(localId > 0 && views[0].getTag() == null) {
                throw new RuntimeException("view must have a tag") ;
            } else {
                return null ;
            }
        } else {
            return null ;
        }
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        // Capacity 1 fits the single dependency added below, the base-adapters
        // DataBinderMapperImpl.
        ArrayList<DataBinderMapper> list = new ArrayList<>(1) ;
        list.add(new DataBinderMapperImpl()) ;
        return list ;
    }

}
