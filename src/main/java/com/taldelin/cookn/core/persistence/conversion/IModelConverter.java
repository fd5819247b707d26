/*
 * Describes a converter by the Version it produces and the source Versions it can accept.
 */
package com.taldelin.cookn.core.persistence.conversion;

import com.taldelin.cookn.core.util.Version;

import java.util.List;

public interface IModelConverter {

    public Version targetVersion();
    
    public boolean supports(Version versionToTest);
    
    public List<Version> supportedSourceVersions();
    
}
