/*
 * Contract for the dialog helpers; the static accessor returns the single FileChooserFactoryImpl
 * instance.
 */
package anf.jfxclient.fileChooser;

import io.datafx.controller.flow.context.ViewFlowContext;

import java.io.File;

public interface IFileChooserFactory {

    File generateSaveAsFileChooser(String defaultFileName, String extension, ViewFlowContext context);

    static FileChooserFactoryImpl getFileChooserFactory(){
        return FileChooserFactoryImpl.getFileChooserFactory();
    }

    File generateSelectFileChooser(File initialDirectory, String extension, ViewFlowContext context);

    File generateDirectoryChooser(ViewFlowContext context);

}
