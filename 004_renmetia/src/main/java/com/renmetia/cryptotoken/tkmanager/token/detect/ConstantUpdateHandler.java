package com.renmetia.cryptotoken.tkmanager.token.detect;

import com.renmetia.cryptotoken.tkmanager.token.detect.impl.ConstantUpdater;

/**
 * Cliente del detector que ademas se actualiza periodicamente.
 */
public interface ConstantUpdateHandler extends TokenDetectorClient {

	public void update(ConstantUpdater updater);
}
