/*
 * Callback that receives the parsed info of a BouncyCastle time-stamp token for inspection.
 */
package com.renmetia.timestamp.client;

import org.bouncycastle.tsp.TimeStampTokenInfo;

public interface TSAInfoBouncyCastle
{

	void inspectTimeStampTokenInfo(TimeStampTokenInfo timeStampInfo);

}
