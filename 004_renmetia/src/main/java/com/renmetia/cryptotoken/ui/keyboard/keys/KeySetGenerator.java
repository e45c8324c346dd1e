/*
 * Builds every key of an on-screen keyboard from spritesheet images on the classpath and places
 * the key buttons into the JavaFX rows passed in. The constructor adds the four action keys to
 * actionsBox and prebuilds the upper-case letters, the lower-case letters and the
 * number-and-symbol keys, so later switches only move existing buttons. switchLetters and
 * switchNumbers shuffle a copy of one stored set and spread it over the top, center and bottom
 * rows, giving a new random layout on each call. The PIN and top-bar keys exist only after
 * createPinSection or createTopSection has run, and their getters return null until then.
 */
package com.renmetia.cryptotoken.ui.keyboard.keys;

import java.util.Collections;
import java.util.LinkedList;

import javafx.scene.layout.HBox;

public class KeySetGenerator {
	
	/**
	 * Every image path is relative to the class loader root, because GenericKey loads each path
	 * with getResourceAsStream.
	 */
	private static final String baseImgResources = "images/keyboard";
	private static final String lettersResources = baseImgResources + "/letters";
	private static final String numbersResources = baseImgResources + "/numbers";
	private static final String symbolsResources = baseImgResources + "/symbols";
	private static final String actionsResources = baseImgResources + "/actions";
	private static final String pinResources = baseImgResources + "/pin";

	/**
	 * These three rows are emptied and refilled on every switch, while actionsBox only receives
	 * the action keys once.
	 */
	private HBox topBox;
	private HBox centerBox;
	private HBox bottomBox;
	private HBox actionsBox;

	/**
	 * The stored sets are never laid out directly; fillWithKeys drains and reorders a copy, so
	 * these lists keep all their keys.
	 */
	LinkedList<CharacterKey> letterKeys;
	LinkedList<CharacterKey> letterUpperCaseKeys;
	LinkedList<CharacterKey> numberAndSymbolKeys;
	ExtendedKey lettersSwitcher;
	SpaceBarKey space;
	ExtendedKey numSymbolsSwitcher;
	ExtendedKey actionKey;
	ExtendedKey returnKey;
	ExtendedKey deleteKey;
	ExtendedKey showPinKey;
	ExtendedKey soundKey;
	ExtendedKey closeKey;
	ExtendedKey helpKey;
	KeyController controller;
	
	public KeySetGenerator(KeyController controller, 
		HBox topBox, 
		HBox centerBox, 
		HBox bottomBox, 
		HBox actionsBox) {
		
		this.topBox = topBox;
		this.centerBox = centerBox;
		this.bottomBox = bottomBox;
		this.actionsBox = actionsBox;
		this.controller = controller;
		
		// Las teclas de acción se cargan una sola vez
		createActions();
		
		// Upper case runs first but sets a different field, so the order of these two calls does
		// not matter.
		createLetters(true); // cargar mayúsculas
		createLetters(false); // cargar minúsculas
		// Se generan todos los números y símbolos de una vez
		createNumbersAndSymbols();
		
	}
	
	public void createActions() {
		
		// Action keys get no KeyController here, unlike the character, PIN and top-bar keys.
		lettersSwitcher = new ExtendedKey(actionsResources + "/abc_lower.png", 3, 1);
		actionsBox.getChildren().add(lettersSwitcher.getButton());
		
		space = new SpaceBarKey(actionsResources + "/spacebar.png");
		actionsBox.getChildren().add(space.getButton());
		
		numSymbolsSwitcher = new ExtendedKey(actionsResources + "/numsymb.png", 3, 1);
		actionsBox.getChildren().add(numSymbolsSwitcher.getButton());
		
		actionKey = new ExtendedKey(actionsResources + "/action.png", 3, 1);
		actionsBox.getChildren().add(actionKey.getButton());

	}
	
	/**
	 * Builds 27 keys, the 26 letters and the eñe, each sharing one 3x2 image per letter; the flag
	 * picks both the character stored in the key and the spritesheet row it shows.
	 */
	public void createLetters(boolean upperCase) {
		LinkedList<CharacterKey> keys = new LinkedList<CharacterKey>();
		
		// teclas letras
		String letters = "abcdefghijklmnopqrstuvwxyz";
		
		for (int i = 0; i < letters.length(); i++) {
			
			char c = letters.charAt(i);
			String res = lettersResources + "/" + c + ".png";
			// Both cases load the same lower-case file name, since each file holds both cases; 'q'
			// becomes 'Q' when upperCase is true.
			LetterKey key = new LetterKey(res, 
				upperCase ? Character.toUpperCase(c) : c);
			
			// se asocia el controlador
			key.setController(this.controller);
			
			// las minúsculas usan la segunda fila del spritesheet
			if (!upperCase) key.translateY(1);
			keys.add(key);
		}
			
		// tecla enye
		String res = lettersResources + "/enye.png";
		// The eñe has no entry in the loop string, so it is added by hand at the end of the list.
		LetterKey key = new LetterKey(res, upperCase ? 'Ñ' : 'ñ');
		
		// se asocia el controlador
		key.setController(this.controller);
		
		// las minúsculas usan la segunda fila del spritesheet
		if (!upperCase) key.translateY(1);
		keys.add(key);

			
		// Each call replaces the whole set for its case rather than adding to it.
		if (upperCase) letterUpperCaseKeys = keys;
		else letterKeys = keys;
		
	}
	
	/**
	 * Builds 10 number keys and up to 30 symbol keys in one list, which switchNumbers later lays
	 * out across three rows of 10.
	 */
	public void createNumbersAndSymbols() {
		
		LinkedList<CharacterKey> keys = new LinkedList<CharacterKey>();
		
		// teclas numericas
		String numbers = "0123456789";
		for (int i = 0; i < numbers.length(); i++) {
			char c = numbers.charAt(i);
			String res = numbersResources + "/" + c + ".png";
			// Subtracting 48, the code of '0', turns the digit character into its value, so '7'
			// becomes 7, which stays under NumberKey's limit of 10.
			NumberKey key = new NumberKey(res, c-48);
			
			// se asocia el controlador
			key.setController(this.controller);
			
			keys.add(key);
		}

		// Imágenes de símbolos
		int i = 0;
		// The post-increment tests i before raising it, so the body sees i from 1 to 30 and tries
		// simb_1 to simb_30.
		while (i++ < 30){
			String id = "simb_" + i;
			String res = symbolsResources + "/" + id + ".png";
			
			// defineSymbol maps 20 of these ids; for the others it returns an empty string,
			// charAt(0) throws, and the key is left out. Any exception from loading the image also
			// skips that symbol.
			try {
				SymbolKey key = new SymbolKey(res, 
						defineSymbol(id).charAt(0));
				
				// se asocia el controlador
				key.setController(this.controller);
				
				keys.add(key);
			} catch (Exception e) {
				// se omiten los símbolos sin carácter definido o sin imagen
			}
		}
		
		numberAndSymbolKeys = keys;
	}
	
	
	/**
	 * Matches the id without regard to case and returns a one-character string, or an empty string
	 * when the id has no symbol.
	 */
	private static String defineSymbol(String tecla) {	
		
		if(tecla.equalsIgnoreCase("simb_1")) 
			return "{";
		if(tecla .equalsIgnoreCase("simb_2"))
			return "}";
		if(tecla .equalsIgnoreCase("simb_3"))
			return "¿";
		if(tecla .equalsIgnoreCase("simb_4"))
			return "?";
		if(tecla .equalsIgnoreCase("simb_5"))
			return "&";
		if(tecla .equalsIgnoreCase("simb_7"))
			return "ª";
		if(tecla .equalsIgnoreCase("simb_8"))
			return "_";
		if(tecla .equalsIgnoreCase("simb_10"))
			return "%";
		if(tecla .equalsIgnoreCase("simb_11"))
			return "$";
		if(tecla .equalsIgnoreCase("simb_12"))
			return "/";
		if(tecla .equalsIgnoreCase("simb_13"))
			return ";";
		if(tecla .equalsIgnoreCase("simb_14"))
			return ",";
		if(tecla .equalsIgnoreCase("simb_15"))
			return "*";
		if(tecla .equalsIgnoreCase("simb_16"))
			return "#";
		if(tecla .equalsIgnoreCase("simb_17"))
			return ".";
		if(tecla .equalsIgnoreCase("simb_18"))
			return ":";
		if(tecla .equalsIgnoreCase("simb_19"))
			return "+";
		if(tecla .equalsIgnoreCase("simb_20"))
			return "-";
		if(tecla .equalsIgnoreCase("simb_21"))
			return "!";
		if(tecla .equalsIgnoreCase("simb_22"))
			return "@";
		return "";
	}
	

	
	/**
	 * Takes a copy because removeFirst empties the list and shuffle reorders it. A row count
	 * larger than the keys left adds nothing, and keys beyond top plus center plus bottom are not
	 * shown.
	 */
	private void fillWithKeys(LinkedList<CharacterKey> keys, int top, int center, int bottom) {
		
		Collections.shuffle(keys);
		// Clearing first removes the previous set's buttons, so the rows never hold both sets at
		// once.
		clearBoxes();
		
		for (int i = 0; i < top; i++) 
			if (!keys.isEmpty()) topBox.getChildren().add(keys.removeFirst().getButton());
		
		for (int i = 0; i < center; i++) 
			if (!keys.isEmpty()) centerBox.getChildren().add(keys.removeFirst().getButton());
		
		for (int i = 0; i < bottom; i++)
			if (!keys.isEmpty()) bottomBox.getChildren().add(keys.removeFirst().getButton());

	}
	
	private void clearBoxes() {
		topBox.getChildren().clear();
		centerBox.getChildren().clear();
		bottomBox.getChildren().clear();
	}

	public HBox getTopBox() {
		return topBox;
	}

	public void setTopBox(HBox topBox) {
		this.topBox = topBox;
	}

	public HBox getCenterBox() {
		return centerBox;
	}

	public void setCenterBox(HBox centerBox) {
		this.centerBox = centerBox;
	}

	public HBox getBottomBox() {
		return bottomBox;
	}

	public void setBottomBox(HBox bottomBox) {
		this.bottomBox = bottomBox;
	}

	public ExtendedKey getLettersSwitcher() {
		return lettersSwitcher;
	}

	public SpaceBarKey getSpace() {
		return space;
	}

	public ExtendedKey getActionKey() {
		return actionKey;
	}

	public ExtendedKey getNumSymbolsSwitcher() {
		return numSymbolsSwitcher;
	}
	
	/**
	 * The switcher image changes first, then the 27 letters fill rows of 10, 9 and 8, which
	 * exactly fits them.
	 */
	public void switchLetters(boolean upperCase) {
		
		String name = "abc_lower.png";
		if (upperCase) name = "abc_upper.png";
		
		lettersSwitcher.updateImage(actionsResources + "/" + name );
		
		LinkedList<CharacterKey> keys = (upperCase) ?  letterUpperCaseKeys :  letterKeys;
		// Passing a new list keeps the stored letter set whole for later calls.
		fillWithKeys(new LinkedList<CharacterKey>(keys), 10, 9, 8);
	}
	
	/**
	 * Rows of 10 hold up to 30 keys, which matches 10 digits plus the 20 mapped symbols.
	 */
	public void switchNumbers() {
		
		fillWithKeys(new LinkedList<CharacterKey>(numberAndSymbolKeys), 10, 10, 10);
	}
	

	
	/**
	 * Index 0 puts the return key before whatever pinLeftBox already holds, while delete and
	 * show-PIN go to the end of pinRightBox, in that order.
	 */
	public void createPinSection(HBox pinLeftBox, HBox pinRightBox, HBox pinBox) {
		
		returnKey = new ExtendedKey(pinResources + "/return.png", 3, 1);
		// se asocia el controlador
		returnKey.setController(this.controller);
		pinLeftBox.getChildren().add(0, returnKey.getButton());
		
		deleteKey = new ExtendedKey(pinResources + "/delete.png", 3, 1);
		// se asocia el controlador
		deleteKey.setController(this.controller);
		pinRightBox.getChildren().add(deleteKey.getButton());
		
		showPinKey = new ExtendedKey(pinResources + "/showpin.png", 3, 1);
		// se asocia el controlador
		showPinKey.setController(this.controller);
		pinRightBox.getChildren().add(showPinKey.getButton());
		
	}
	
	
	/**
	 * Each top-bar key is inserted at index 0, ahead of the existing contents of its box.
	 */
	public void createTopSection(HBox soundBox, HBox helpBox, HBox closeBox) {
		
		soundKey = new ExtendedKey(baseImgResources + "/sound.png", 3, 1);
		// se asocia el controlador
		soundKey.setController(this.controller);
		soundBox.getChildren().add(0, soundKey.getButton());
		
		closeKey = createCloseKey();
		// se asocia el controlador
		closeKey.setController(this.controller);
		closeBox.getChildren().add(0, closeKey.getButton());
		
		helpKey = new ExtendedKey(baseImgResources + "/help.png", 3, 1);
		// se asocia el controlador
		helpKey.setController(this.controller);
		helpBox.getChildren().add(0, helpKey.getButton());
		
	}
	
	/**
	 * Returns a new key on each call and does not store it, so the closeKey field only changes in
	 * createTopSection or setCloseKey.
	 */
	public ExtendedKey createCloseKey() {
		return new ExtendedKey(baseImgResources + "/close.png", 3, 1);
	}


	public LinkedList<CharacterKey> getLetterKeys() {
		return letterKeys;
	}


	public LinkedList<CharacterKey> getLetterUpperCaseKeys() {
		return letterUpperCaseKeys;
	}


	public LinkedList<CharacterKey> getNumberAndSymbolKeys() {
		return numberAndSymbolKeys;
	}


	public ExtendedKey getReturnKey() {
		return returnKey;
	}


	public void setReturnKey(ExtendedKey returnKey) {
		this.returnKey = returnKey;
	}


	public ExtendedKey getDeleteKey() {
		return deleteKey;
	}


	public void setDeleteKey(ExtendedKey deleteKey) {
		this.deleteKey = deleteKey;
	}


	public ExtendedKey getShowPinKey() {
		return showPinKey;
	}


	public void setShowPinKey(ExtendedKey showPinKey) {
		this.showPinKey = showPinKey;
	}


	public ExtendedKey getSoundKey() {
		return soundKey;
	}


	public void setSoundKey(ExtendedKey soundKey) {
		this.soundKey = soundKey;
	}


	public ExtendedKey getCloseKey() {
		return closeKey;
	}


	public void setCloseKey(ExtendedKey closeKey) {
		this.closeKey = closeKey;
	}


	public ExtendedKey getHelpKey() {
		return helpKey;
	}


	public void setHelpKey(ExtendedKey helpKey) {
		this.helpKey = helpKey;
	}


	public KeyController getController() {
		return controller;
	}


	/**
	 * Changes only this field; keys already built keep the controller they were given at creation.
	 */
	public void setController(KeyController controller) {
		this.controller = controller;
	}


	public void setLettersSwitcher(ExtendedKey lettersSwitcher) {
		this.lettersSwitcher = lettersSwitcher;
	}


	public void setSpace(SpaceBarKey space) {
		this.space = space;
	}


	public void setNumSymbolsSwitcher(ExtendedKey numSymbolsSwitcher) {
		this.numSymbolsSwitcher = numSymbolsSwitcher;
	}


	public void setActionKey(ExtendedKey actionKey) {
		this.actionKey = actionKey;
	}
}
