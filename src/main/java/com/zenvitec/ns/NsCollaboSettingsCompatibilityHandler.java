/*
 * Decides whether a stored collaboration settings model may be read. The base range checker
 * receives the latest settings version as both its lower and upper bound. Before that check runs,
 * a model that has either room ID key together with a non-empty company ID is rejected as
 * unreadable. It is also flagged as having an invalid company ID.
 */
package com.zenvitec.ns;

import com.zenvitec.df.controller.ModelCompatibility;
import com.zenvitec.df.controller.ModelCompatibilityRangeChecker;
import com.zenvitec.df.controller.ModelCompatibilityResultWrapper;
import com.zenvitec.df.model.IModel;

import java.util.Set;

public class NsCollaboSettingsCompatibilityHandler extends ModelCompatibilityRangeChecker {
    /**
     * Constructor for ModelCompatibilityRangeChecker
     */
    public NsCollaboSettingsCompatibilityHandler() {
        super(NsCollaboSettings.MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST,
                NsCollaboSettings.MMJNS_MODELPROPVALUE_COLLABOSETTINGS_VERSION_LATEST);
    }

    @Override
    public boolean preCheckCompatibilityOfType(String type, Set<Integer> versionSet) {
        // Answers false for every type and version set, whatever is passed in.
        return false;
    }

    @Override
    public ModelCompatibilityResultWrapper checkCompatibilityOfModel(IModel model) {
        ModelCompatibilityResultWrapper result;

	/*
	 * If room settings exist with a company ID, refuse this setting
	 */

        if (model.hasProperty(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID) || model.hasProperty(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_ROOM_ID_BIZ)) {
            String companyId = model.getPropertyAsString(NsCollaboSettings.MMJNS_MODELPROP_COLLABOSETTINGS_COMPANY_ID);
            // A null or empty company ID passes this step; for example, a model with roomId set
            // and companyId "" goes on to the version range check.
            if ((companyId != null) && (companyId.length() != 0)) {
                result = new ModelCompatibilityResultWrapper(ModelCompatibility.Result.CantRead);
                result.isInvalidCompanyId = true;
                return result;
            }
        }
        result = super.checkCompatibilityOfModel(model);
        return result;
    }
}
