package com.ellefen.jdbc.ddhybrid;

import com.ellefen.jdbc.ddhybridbase.BaseLocalMessages;

/**
  Static container for the driver-dependent message ids.
 */
public class DDHybridLocalMessages extends BaseLocalMessages {
  private static String footprint = "$Revision: #1 $";
 
 /**
   Static class container for all driver-dependent message id's
 */
 static final int MESSAGE_18001 = 18001;
 static final int MESSAGE_18002 = 18002;
 static final int MESSAGE_18003 = 18003;
 static final int MESSAGE_18004 = 18004;
 static final int MESSAGE_18005 = 18005;
 static final int MESSAGE_18006 = 18006;
 static final int MESSAGE_18007 = 18007;
 static final int MESSAGE_18008 = 18008;
 static final int MESSAGE_18009 = 18009;
 static final int MESSAGE_18010 = 18010;
 static final int MESSAGE_18011 = 18011;
 static final int MESSAGE_18012 = 18012;
 static final int MESSAGE_18013 = 18013;
 static final int MESSAGE_18015 = 18015;
 static final int MESSAGE_18016 = 18016;
 static final int MESSAGE_18018 = 18018;
 static final int MESSAGE_18019 = 18019;
 static final int MESSAGE_18020 = 18020;
 static final int MESSAGE_18021 = 18021;
 static final int MESSAGE_18022 = 18022;
 static final int MESSAGE_18023 = 18023;
 static final int MESSAGE_18024 = 18024;
 static final int MESSAGE_18025 = 18025;
 static final int MESSAGE_18026 = 18026;


 
}
