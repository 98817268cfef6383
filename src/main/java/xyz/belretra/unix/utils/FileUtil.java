package xyz.belretra.unix.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Чтение файлов
 */
public class FileUtil {
    /**
     * Reads the whole file as text in the default charset. The stream is read to its end, since
     * files under /proc report a size of 0.
     * @param file файл
     * @return содержимое, или null если файл не удалось прочитать
     */
    public static String readAsString(File file){
        if( file==null )throw new IllegalArgumentException("file==null");
        try( InputStream in = new FileInputStream(file) ){
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buff = new byte[8192];
            int readed;
            while( (readed = in.read(buff))>=0 ){
                out.write(buff, 0, readed);
            }
            return new String(out.toByteArray(), Charset.defaultCharset());
        }catch( IOException ex ){
            return null;
        }
    }

    /**
     * @param path путь к файлу
     * @return содержимое, или null если файл не удалось прочитать
     * @see #readAsString(File)
     */
    public static String readAsString(String path){
        if( path==null )throw new IllegalArgumentException("path==null");
        return readAsString(new File(path));
    }
}
