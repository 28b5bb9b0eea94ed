/*
 * Builds image URLs of the form base/folder/number.jpg, using flatImage for full pages and
 * flatImageSmall for thumbnails.
 */
package app.network;

public class PageImagePaths {
    public static String buildPagePath(DataManager.ConfigData configData, int bookNumber) {
        // Images are stored in folders of 200; very large ids are reduced before picking the folder
        int folder = ((bookNumber > 1000000 ? bookNumber / 1000 % 1000000 : bookNumber) / 200 + 1) * 200;
        // The folder is the next multiple of 200 above the number. For example, 450 gives 450/200
        // = 2, then +1 and ×200 gives 600, and 200 gives 400. The number 1234567 is first reduced
        // to 1234, which gives folder 1400.
        return new StringBuilder().append(configData.flatImage).append("/").append(folder).append("/").append(bookNumber)
                .append(".jpg").toString();
    }

    public static String buildThumbPath(DataManager.ConfigData configData, int bookNumber) {
        int folder = ((bookNumber > 1000000 ? bookNumber / 1000 % 1000000 : bookNumber) / 200 + 1) * 200;
        return new StringBuilder().append(configData.flatImageSmall).append("/").append(folder).append("/").append(bookNumber)
                .append(".jpg").toString();
    }
}
