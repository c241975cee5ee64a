/*
 * Callback that receives the ProductPicture to show instead of the current image.
 */
package com.syleria.app.Interfaces;

import com.syleria.app.Models.ProductPicture;

public interface DetailProductInterface {

    void changeImage(ProductPicture productPicture);
}
