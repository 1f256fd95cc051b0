package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseLicense;

/**
  License checks of this driver. Each license check is an abstract
  method in the base class BaseLicense; both checks are disabled here.
 */
public class DDHybridLicense extends BaseLicense {

  /**
    License term check, disabled.
   */
  @Override
  public boolean doLicenseTermCheck () {
    // Returning false turns off the term check.
    return (false);
  }

  /**
    CPU check, disabled.
   */  
  @Override
  public boolean doCPUCheck () {
    return (false);
  }
}
