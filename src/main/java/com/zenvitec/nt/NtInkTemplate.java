/*
 * Builds a read-only view of an ink template from a model's properties at construction time. It
 * reads the id, group, name, type, version, maximum quantity and three timestamps, and parses the
 * colors into opaque ARGB ints. The remaining quantity is not stored here; it is looked up by id
 * in the system ink settings on each request, and both the rate and toString depend on that
 * lookup.
 */
package com.zenvitec.nt;

import android.graphics.Color;

import com.zenvitec.cm.TimeUtils;
import com.zenvitec.df.model.IModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NtInkTemplate {
    
    private String                              m_id;
    private String                              m_group;
    private String                              m_name;
    private String                              m_type;
    private int                                 m_version;
    private List<Object>                          m_colors;
    private int                                 m_maxQuantity;
    private Date                                m_createdDate;
    private Date                                m_usedDate;
    private Date                                m_updatedDate;

    /**
     * Property keys used to read the model.
     */
    public final class ModelProp {
        public static final String ID               = "id";
        public static final String GROUP            = "group";
        public static final String NAME             = "name";
        public static final String TYPE             = "type";
        public static final String VERSION          = "version";
        public static final String COLORS           = "colors";
        public static final String MAXQUANTITY      = "maxQuantity";
        public static final String SERVERQUANTITY   = "serverQuantity";
        public static final String USEDQUANTITY     = "usedQuantity";
        public static final String CURRENTQUANTITY  = "currentQuantity";
        public static final String WARNING_DONE     = "warningDone";     
        public static final String CREDATE          = "createdDate";
        public static final String USEDATE          = "usedDate";
        public static final String UPDDATE          = "updatedDate";
    }
    
    public NtInkTemplate(IModel model) {
        this.initialize(model); 
    }
    
    private void initialize(IModel model) {

        m_id = (model.getPropertyAsString(ModelProp.ID));
        m_group = (model.getPropertyAsString(ModelProp.GROUP));
        m_name = (model.getPropertyAsString(ModelProp.NAME));
        m_type = (model.getPropertyAsString(ModelProp.TYPE));
        // Defaults to version 1 when the model has no version.
        m_version = model.getPropertyAsInt(ModelProp.VERSION, 1);
        
        // Each list entry becomes one color when it holds exactly 3 numbers, or a list of colors
        // otherwise. Alpha is always 255. For example, [255,0,0] gives the single int 0xFFFF0000.
        List<Object> array = model.getPropertyAsList(ModelProp.COLORS);
        m_colors = new ArrayList<Object>();
        for (Object obj : array) {
            if (obj instanceof List) {
                // The numbers are cast to Integer, so any other numeric type in the model fails
                // here.
                List<Object> nums = (List<Object>)obj;
                if (nums.size() == 3) {
                    int color = Color.argb(255,
                            ((Integer)nums.get(0)),
                            ((Integer)nums.get(1)),
                            ((Integer)nums.get(2))
                            );
                    m_colors.add(color);
                }
                else {
                    List<Integer> list =  new ArrayList<Integer>();
                    // Leftover numbers are dropped. For example, 7 numbers give 7/3*3 = 6, which
                    // is two colors, and the seventh number is ignored.
                    int count = nums.size() / 3 * 3;    // truncate
                    for (int i = 0; i < count; i += 3) {
                        int color = Color.argb(255,
                                ((Integer)nums.get(i)),
                                ((Integer)nums.get(i+1)),
                                ((Integer)nums.get(i+2))
                                );
                        list.add(color);
                    }
                    m_colors.add(list);
                }
            }
            else {
                // The first entry that is not a list ends parsing, so later entries are ignored
                // even if they are lists.
                break;
            }
        }
        
        // A default of -1 marks an absent maximum, which getCurrentQuantityRate reports as 1.0.
        m_maxQuantity = model.getPropertyAsInt(ModelProp.MAXQUANTITY, -1);
        
        // Each missing date is converted from 0.
        double credate = model.getPropertyAsDouble(ModelProp.CREDATE, 0);
        m_createdDate = TimeUtils.unixtime2datetime(credate);

        double usedate = model.getPropertyAsDouble(ModelProp.USEDATE, 0);
        m_usedDate = TimeUtils.unixtime2datetime(usedate);

        double upddate = model.getPropertyAsDouble(ModelProp.UPDDATE, 0);
        m_updatedDate = TimeUtils.unixtime2datetime(upddate);
    }
    
    public String getId() {
        return m_id;
    }
    
    public String getGroup() {
        return m_group;
    }
    
    public String getName() {
        return m_name;
    }
    
    public String getType() {
        return m_type;
    }
    
    public int getVersion() {
        return m_version;
    }

    public int getCount() {
        // Counts top-level entries, so a multi-color list counts as 1.
        return (m_colors != null ? m_colors.size() : 0);
    }

    /**
     * Get array of colors.
     * 
     * @return  List<Object>, the element can be Integer or List<Integer>
     */
    public List<Object> getColors() {
        return m_colors;
    }
    
    public int getMaxQuantity() {
        return m_maxQuantity;
    }
    
    /**
     * Get current quantity of remaining ink.
     */
    public int getCurrentQuantity() {
        // Reads the live value on every call from the settings registered under this name; the
        // cast requires that entry to be an NtSystemInkSettings.
        NtSystemInkSettings settings = (NtSystemInkSettings)NtSystemSettings.getInstance().
            getSettings("MMJNtSystemInkSettings");
        return settings.getCurrentQuantityById(this.getId());
    }
    
    /**
     * Get level rate of remaining ink.
     * 0.0 means nearly end, 1.0 means full
     * 
     *  @return float, 1.0 when maxQuantity is not positive
     */
    public float getCurrentQuantityRate() {
        // A non-positive maximum returns 1.0 without dividing. Otherwise, for example, a current
        // quantity of 50 and a maximum of 200 give 0.25.
        return m_maxQuantity <= 0 ?
                1.0f : 
                (float)this.getCurrentQuantity()/this.getMaxQuantity();
    }
    
    public Date getCreatedDate() {
        return m_createdDate;
    }
    
    public Date getUsedDate() {
        return m_usedDate;
    }
    
    public Date getUpdatedDate() {
        return m_updatedDate;
    }
    
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("id").append('=').append(this.getId());
        builder.append(',');
        builder.append("type").append('=').append(this.getType());
        builder.append(',');
        builder.append("group").append('=').append(this.getGroup() != null ? this.getGroup() : "(null)");
        builder.append(',');
        builder.append("name").append('=').append(this.getName());
        builder.append(',');
        // This line prints the rate from getCurrentQuantityRate, so toString also reads the system
        // ink settings.
        builder.append("currentQuantity").append('=').append(this.getCurrentQuantityRate());
        builder.append(',');
        builder.append("colors").append('=');
        builder.append('[');
        for (int i = 0; i < this.getCount(); i++) {
            if (i > 0) {
                builder.append(',');
            }
            Object color = this.getColors().get(i);
            if (color instanceof Integer) {
                // A single color prints as unsigned hex, so 0xFFFF0000 appears as ffff0000.
                builder.append(Integer.toHexString((Integer) color));
            } else {
                // multi-color entry (List<Integer>)
                builder.append(color);
            }
        }
        builder.append(']');
        builder.append(',');
        builder.append("maxQuantity").append('=').append(this.getMaxQuantity());
        return builder.toString();
    }
    
}
