/*
 * Carries the data exchanged with AR views as JSON through Gson. It holds an ordered list of data
 * sources, addressed by step index or by name, plus image paths and identifier and path strings
 * that only get setters here. Gson reads and writes the private fields directly, so the field
 * names set the JSON keys.
 */
package com.velriria.mobileclient.adapters;

import android.util.Log;

import java.util.ArrayList;

public class ArMapping
{
    private final static String TAG = ArMapping.class.getSimpleName();
    private ArrayList<MappingDataSource> datasources;
    private ArrayList<String> images;
    /**
     * Stays -1 unless a setter or the parsed JSON supplies a value, since Gson runs the
     * no-argument constructor and its field initializers.
     */
    private String engineerid = "-1";
    private String pointcloudpath, assetbundlepath, commserver, startingscene;

    public ArMapping()
    {
        datasources = new ArrayList<>();
        images = new ArrayList<>();
    }

    public ArrayList<MappingDataSource> getDatasources()
    {
       return datasources;
    }

    public void addImage(String path)
    {
        images.add(path);
    }

    public ArrayList<String> getImages() { return images; }

    public void addMappingDataSource(MappingDataSource source)
    {
        datasources.add(source);
    }

    public int getLength()
    {
        return datasources.size();
    }

    public void setValueOnStep(int step, Object value)
    {
        // A step at or past the list size is logged and ignored; for example, with 3 sources, step
        // 3 sets nothing. A negative step is not caught by this check, and the list throws.
        if(step < datasources.size())
            datasources.get(step).setValue(value);
        else
            Log.d(TAG, "step exceeds size of datasources no data set");
    }

    public Object getValueOnStep(int step)
    {
        if(step < datasources.size())
            return datasources.get(step).getValue();
        else
            Log.d(TAG, "step exceeds size of datasources no data set");

        return null;
    }

    public MappingDataSource getDataSource(String dataSourceId)
    {
        for(int i = 0; i < datasources.size(); i++)
        {
            MappingDataSource source = datasources.get(i);
            // The identity test matches a null name against a null id; otherwise equals compares
            // the text, and the first match in list order wins.
            if(source.getName() == dataSourceId || (source.getName() != null && source.getName().equals(dataSourceId)))
                return source;
        }

        return null;
    }

    public void setEngineerid(String engineerid)
    {
        this.engineerid = engineerid;
    }

    public void setPointcloudpath(String pointcloudpath)
    {
        this.pointcloudpath = pointcloudpath;
    }

    public void setAssetbundlepath(String assetbundlepath)
    {
        this.assetbundlepath = assetbundlepath;
    }

    public void setCommserver(String commserver)
    {
        this.commserver = commserver;
    }

    public void setStartingscene(String startingscene) { this.startingscene = startingscene; }
}
