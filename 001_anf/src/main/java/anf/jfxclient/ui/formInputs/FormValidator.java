/*
 * Checks a form's controls, keyed by field name, and returns readable error messages, marking
 * failing fields with a red border. validate runs the checks in a fixed order: required fields,
 * the Spanish CIF, organization name, then three email fields. The CIF, organization and email
 * checks each catch any exception, such as an absent key, a null combo value or empty text, log
 * "no aplicable" and skip that check. Valid non-empty fields are reset to the grey border.
 */
package anf.jfxclient.ui.formInputs;

import anf.jfxclient.resourceBundle.ResourceBundleManager;
import anf.jfxclient.resourceBundle.UEMemberStatesLoader;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;

public class FormValidator {


    public static List<String> validate(Map<String, ControlContainerObject> formControls){
        List<String> errMessages = new LinkedList<>();
        validateNotEmptyFields(formControls, errMessages);
        validateCIF(formControls, errMessages);
        validateOrganizationName(formControls, errMessages);
        validateEmail(formControls, "email", errMessages);
        validateEmail(formControls, "sedeEmail", errMessages);
        validateEmail(formControls, "sealEmail", errMessages);

        return errMessages;
    }


    private static void validateNotEmptyFields(Map<String, ControlContainerObject> formControls, List<String> errMessages){
        // An AtomicBoolean lets the lambda record a failure; every control's validate() is called,
        // yet at most one message is added.
        AtomicBoolean allData = new AtomicBoolean(true);
        formControls.forEach((x,y)->{
            if (!y.validate()) {
                allData.set(false);
            }
        });
        if (!allData.get()) {
            errMessages.add("- Información requerida incompleta. Por favor, complete los datos que han sido resaltados.");
        }
    }

    private static void validateCIF(Map<String, ControlContainerObject> formControls, List<String> errMessages){
        try{
            ComboBox countryCbx = (ComboBox)formControls.get("country").getControl();
            String selectedCountry = countryCbx.getValue().toString();
            TextField cifField = (TextField) formControls.get("serialNumber").getControl();
            String cifValue = cifField.getText();
            // Only applies when the selected country equals the name returned for code "ES"; other
            // countries just reset the border.
            if (selectedCountry.equalsIgnoreCase(UEMemberStatesLoader.getCountryName("ES"))) {
                List<String> validLetters = Arrays.asList("A", "B", "C", "D", "E", "F", "G", "H", "J", "P", "Q", "R", "S", "U", "V", "W");
                String firstValue = cifValue.substring(0, 1);
                String restValues = cifValue.substring(1);
                // The CIF needs nine characters: an allowed first letter, seven digits, then a
                // digit or A–J, so "B12345678" passes and "I12345678" fails.
                String pattern = "\\d{7}[0-9A-Ja-j]";

                if (cifValue.length() != 9 || !(validLetters.stream().anyMatch(x -> x.equalsIgnoreCase(firstValue))) || !(restValues.matches(pattern))) {
                    errMessages.add(ResourceBundleManager.getApplicationBundle().getString("malformmedCIF"));
                    cifField.setStyle("-fx-border-color: #E50A55; -fx-border-width: 1.2");
                }
            }else{
                if(!cifValue.isEmpty())
                {
                    cifField.setStyle("-fx-border-color: #c8c8c8; -fx-border-width: 1");
                }
            }
        }catch (Exception e){
            System.out.println("no aplicable");
        }

    }



    private static void validateOrganizationName(Map<String, ControlContainerObject> formControls, List<String> errMessages){
        try{
            TextField field =  (TextField) formControls.get("organization").getControl();
            String text = field.getText();
            // The first character must be an ASCII letter or digit; empty text throws in substring
            // and is caught, so no message is added.
            String firstValue = text.substring(0, 1);
            String pattern = "[a-zA-Z0-9]*";
            if(!firstValue.matches(pattern) && !(firstValue.matches(pattern))){
                errMessages.add(ResourceBundleManager.getApplicationBundle().getString("malformmedOrgName"));
                field.setStyle("-fx-border-color: #E50A55; -fx-border-width: 1.2");
            }else{
                if(!text.isEmpty())
                {
                    field.setStyle("-fx-border-color: #c8c8c8; -fx-border-width: 1");
                }
            }
        }catch (Exception e){
            System.out.println("no aplicable");
        }
    }

    private static void validateEmail(Map<String, ControlContainerObject> formControls, String fieldName, List<String> errMessages){
        try{
            TextField field = (TextField) formControls.get(fieldName).getControl();
            String text = field.getText();
            String regex = "^([_a-zA-Z0-9-]+(\\.[_a-zA-Z0-9-]+)*@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-]+)*(\\.[a-zA-Z]{1,6}))?$";
            Pattern pattern = java.util.regex.Pattern.compile(regex);
            Matcher matcher = pattern.matcher(text);
            if(!matcher.matches()){
                errMessages.add(ResourceBundleManager.getApplicationBundle().getString("malformmedEmail"));
                field.setStyle("-fx-border-color: #E50A55; -fx-border-width: 1.2");
            }else{
                if(!text.isEmpty())
                {
                    field.setStyle("-fx-border-color: #c8c8c8; -fx-border-width: 1");
                }
            }
        }catch (Exception e){
            System.out.println("no aplicable");
        }
    }

}
