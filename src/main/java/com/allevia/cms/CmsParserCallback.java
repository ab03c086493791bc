/*
 * Callback that receives a Bouncy Castle CMSSignedDataParser and returns any result, allowing
 * checked exceptions.
 */
package com.allevia.cms;

import org.bouncycastle.cms.CMSSignedDataParser;

@FunctionalInterface
public interface CmsParserCallback<T> {
    T process(CMSSignedDataParser cmsParser) throws Exception;
}
