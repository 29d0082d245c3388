// Stand-in for the maker's job-model library (com.zaldetra.controlm.studio): a site standard, as
// its definition item details and its validation data.
package com.zaldetra.controlm.studio.infrastructure.jobModel.interfaces;

import com.zaldetra.ctmem.Folder;
import com.zaldetra.ctmem.Validation;

public class SiteStandard {
    private final Folder.DefinitionItemDetails info;
    private final Validation.SiteStandardData data;

    public SiteStandard(Folder.DefinitionItemDetails info, Validation.SiteStandardData data) {
        this.info = info;
        this.data = data;
    }

    public Validation.SiteStandardData getData() {
        return data;
    }

    @Override
    public String toString() {
        return "SiteStandard " + info.getName() + " (" + info.getId() + ")";
    }
}
