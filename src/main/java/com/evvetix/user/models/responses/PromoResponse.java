package com.evvetix.user.models.responses;

import com.evvetix.user.models.responsemodels.BaseResponse;

/**
 * Answer of apply_promo. Only the envelope is read.
 */
public class PromoResponse extends BaseResponse {
}
