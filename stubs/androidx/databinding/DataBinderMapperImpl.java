// Stand-in for androidx.databinding.DataBinderMapperImpl, the mapper the data binding compiler generates
// for the app (a MergedDataBinderMapper). Here it joins the app's hand-kept mapper, LayoutBinderMapper,
// with the mappers it names in collectDependencies(), and asks each in turn.
package androidx.databinding;

import android.view.View;

import com.solvilio.dataman.quicksetup.LayoutBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    private final List<DataBinderMapper> mMappers = new ArrayList<>();
    private final List<Class<? extends DataBinderMapper>> mExistingMappers = new ArrayList<>();

    public DataBinderMapperImpl() {
        addMapper(new LayoutBinderMapper());
    }

    private void addMapper(DataBinderMapper mapper) {
        if (!mExistingMappers.contains(mapper.getClass())) {
            mExistingMappers.add(mapper.getClass());
            mMappers.add(mapper);
            for (DataBinderMapper dependency : mapper.collectDependencies()) {
                addMapper(dependency);
            }
        }
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view, int layoutId) {
        for (DataBinderMapper mapper : mMappers) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (result != null) {
                return result;
            }
        }
        // Returns null once no listed mapper knows the layout. The library's merged mapper would
        // first try loading feature-module mappers by class name and then ask again.
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] view, int layoutId) {
        for (DataBinderMapper mapper : mMappers) {
            ViewDataBinding result = mapper.getDataBinder(bindingComponent, view, layoutId);
            if (result != null) {
                return result;
            }
        }
        return null;
    }
}
