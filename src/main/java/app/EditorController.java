/*
 * Runs the editor's menus and dialogs. Each menu, slider form, entry form and preview screen is
 * built lazily the first time it is shown, then kept in a static field and reused. Every soft-key
 * event arrives at onDisplayEvent, which compares the source screen by identity with each cached
 * screen. It then changes state on the shared Bitmap, runs a transform or filter, or switches
 * screens. The constructor must run first: it creates the Bitmap and sets the static instance that
 * the show methods register as listener. Filter, warp and adjustment settings live in static
 * fields. A setup method builds a preview's sliders from them, and the matching apply method reads
 * the sliders back, stores them and computes the result. The save dialog is a plain LCDUI Form
 * handled by commandAction.
 */
package app;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import unnamed.CheckListMenu;
import unnamed.EntryMenu;
import unnamed.ListMenu;
import unnamed.DisplayListener;
import unnamed.SliderMenu;
import unnamed.TextMenu;

/**
 * One controller serves two kinds of screen. commandAction handles the Form-based save dialog and
 * onDisplayEvent handles every custom menu. The screens are static, so other classes can call the
 * show methods once an instance exists.
 */
public final class EditorController implements CommandListener, DisplayListener  {
  
	/**
	 * Item indexes 0 to 4 are fixed: new, open, save, about, exit. The switch in onDisplayEvent
	 * depends on this order, and showMainMenu toggles index 2.
	 */
	private static ListMenu mainMenu;
	/**
	 * Emptied and refilled by reloadFileBrowser. Each item's text is the raw entry name, which is
	 * appended to currentDir when the entry is selected.
	 */
	private static ListMenu fileBrowserMenu;
	/**
	 * Indexes 0 to 7 are matched by the otherMenu switch in onDisplayEvent, so the items must stay
	 * in the order they are added.
	 */
	private static ListMenu otherMenu;
	private static ListMenu adjustmentsMenu;
	private static ListMenu warpMenu;
	private static ListMenu effectsMenu;
  private static ListMenu gradientMenu;
  private static ListMenu selectMenu;
  private static ListMenu backgroundMenu;
  
	/**
	 * Dimensions for a new image: field 0 holds the width and field 1 the height, the same layout
	 * as the canvas-size and image-size forms.
	 */
	private static EntryMenu sizeForm;
	private static EntryMenu canvasSizeForm;
	private static EntryMenu imageSizeForm;
	/**
	 * A single slider from 1 to 6 that sets the canvas zoom. It is rebuilt from Bitmap.getZoom
	 * each time it is shown.
	 */
	private static SliderMenu scaleForm;
  private static SliderMenu floodFillForm;
  private static SliderMenu primitiveForm;
  private static SliderMenu opacityForm;
	private static TextMenu aboutForm;
	
	/**
	 * Rebuilt each time Save is chosen. The command and widget fields are replaced with it, so
	 * commandAction always reads the newest instances.
	 */
	private static Form saveForm;
	private static Command saveCommand;
	private static Command cancelCommand;
	private static TextField pathField;
	private static TextField fileNameField;
	private static ChoiceGroup formatChoice;
	private static Gauge qualityGauge;
	
  /**
   * Each preview screen is constructed with its own byte argument: effects 1, warp 2, adjustments
   * 3, rotate 4. Its sliders are cleared and rebuilt before every run.
   */
  private static PixelBuffer adjustmentForm;
	private static PixelBuffer warpForm;
  private static PixelBuffer effectForm;
	private static PixelBuffer rotateForm;
  
	/**
	 * Created together with selectMenu in showSelect. It holds the copy buffer that the paste and
	 * clear-buffer items depend on.
	 */
	private static PasteCanvas selectionTool;
	private static ColorPickerCanvas colorPicker;
	private static CheckListMenu instrumentsMenu;
	
	/**
	 * Set in the constructor. The static show methods register it as the listener of each new
	 * screen, so a screen built before the constructor runs gets a null listener.
	 */
	private static EditorController instance;
	/**
	 * "/" means the drive list. Any other value is a path ending in '/', such as "e:/other/",
	 * built by appending entry names. It also supplies the save dialog's default path.
	 */
	private String currentDir;
	/**
	 * Base name without extension. It is replaced by whatever the save dialog's file name field
	 * holds when Save is confirmed.
	 */
	private String fileName;
  
  /**
   * The one editing surface shared by every handler. Selection bounds, tool mode and pixels are
   * all read from and written to it.
   */
  private static Bitmap imageCanvas;
  
  /**
   * Holds the connection opened for the last folder listed. The error path closes it as well, so a
   * failed listing does not leave it open.
   */
  private FileConnection currentConnection;
  private Enumeration fileEnumeration;
  
	public EditorController() {
    imageCanvas = new Bitmap();
    instance = this;
    //default values
    currentDir = "/";
    fileName = "grafshot";
    // applyRotate calls this engine without a null check, so rotation works only after this
    // constructor has run.
    transformEngine = new Transform(); 
    // A value of 1 means invert that channel. All three start at 1, so the first invert inverts
    // every channel.
    rChannel = 1;
    gChannel = 1;
    bChannel = 1;
    
    // Contrast is divided by 10 when applied, so 15 becomes a factor of 1.5. Brightness 10 lies
    // inside its -100 to 100 slider range.
    brightnessValue = 10;
    contrastValue = 15;
    posterizeLevels = 25;
    lowerThreshold = 10;
    upperThreshold = 140;

    brushSize = 2;
    brushSmoothness = 4;
    effectAngle = 60;
    effectRadius = 2;
    gridSize = 2;
    gridScale = 6;
    shapeType = 3;
    shapeDistance = 2;
    fadeEdges = 0;
  	// The water and bulge warps share this radius. The 150 here falls on a step of the 30 to 200
  	// slider.
  	warpRadius = 150;
  	warpAmplitude = 3;
  	wavelength = 20;
  	zoomBlurRadius = 30;
  	levels = 7;
  	sphereRadius = 75;
  	sphereRadius2 = 75;
  	// Divided by 10 when applied, so the default 20 becomes a refraction index of 2.0.
  	refractionIndex = 20;
  	redOffset = 0;
  	greenOffset = 0;
  	blueOffset = 0;
  	// Seeds the rotate form's cut slider. applyRotate reads that slider directly and does not
  	// write back here.
  	cutRotate = 1;
  	tolerance = 70;
  	saturation = 90;
  }
  
  /**
   * Lists drives when currentDir is "/", or otherwise the folder contents with ".." first, then
   * subfolders, then image files. Other entries are skipped. A folder that cannot be listed
   * sends the browser back to the drive list.
   */
  private void reloadFileBrowser() {
    // The first call builds the menu and registers icons keyed by ":/", "/", "..", and each image
    // extension. Later calls only empty it. A missing icon resource stops the remaining icons from
    // loading but leaves the menu usable.
    if(fileBrowserMenu == null) {
      fileBrowserMenu = new ListMenu(Labels.translate("open"));
      fileBrowserMenu.setSoftLabel(1, Labels.translate("select"));
      fileBrowserMenu.setSoftLabel(-1, Labels.translate("cancel"));
      fileBrowserMenu.listener = this;
      try {
        fileBrowserMenu.addIcon(":/", Image.createImage("/res/disk.png"));
        fileBrowserMenu.addIcon("/", Image.createImage("/res/folder.png"));
        fileBrowserMenu.addIcon("..", Image.createImage("/res/back.png"));
        fileBrowserMenu.addIcon("png", Image.createImage("/res/png.png"));
        fileBrowserMenu.addIcon("bmp", Image.createImage("/res/bmp.png"));
        fileBrowserMenu.addIcon("gif", Image.createImage("/res/gif.png"));
        fileBrowserMenu.addIcon("jpg", Image.createImage("/res/jpg.png"));
        fileBrowserMenu.addIcon("jpeg", Image.createImage("/res/jpg.png"));
      } catch(IOException e) {}
    } else {
      fileBrowserMenu.clear();
    }
    // offset counts the entries pinned at the top. Directories are inserted at offset and files
    // are appended, so folders stay in listing order ahead of files. For "a.png", "docs/",
    // "b.jpg", "pics/" inside a folder the result is "..", "docs/", "pics/", "a.png", "b.jpg".
    int offset = 0;
    String name;
    try {
      // Drive roots end with '/', so they take the directory branch below and are added with
      // offset like folders.
      if("/".equals(currentDir)) {
        fileEnumeration = FileSystemRegistry.listRoots();
      } else {
        currentConnection = (FileConnection) Connector.open("file:///" + currentDir);
        fileEnumeration = currentConnection.list();
        // The parent entry goes first and counts toward offset, so subfolders are inserted after
        // it.
        fileBrowserMenu.addItem("..", null);
        offset++;
      }
      
      while(fileEnumeration.hasMoreElements()) {
        name = (String) fileEnumeration.nextElement();
        
        if(name.endsWith("/")) { // drive or directory
          fileBrowserMenu.insertItem(name, null, offset);
          offset++;
        }
        // A name ending in '/' fails this suffix check, so a directory is never also added as a
        // file.
        if(isImageFile(name)) {
          fileBrowserMenu.addItem(name, null);
        }
      }
    
      // The enumeration was already obtained, so the connection can be closed before the menu is
      // shown.
      if(currentConnection != null) {
        currentConnection.close();
      }

      // The first listing switches to the browser. When navigating inside it, the already visible
      // menu is only redrawn.
      if(GrafShotMIDlet.display.getCurrent() != fileBrowserMenu) {
        GrafShotMIDlet.display.setCurrent(fileBrowserMenu);
      } else {
        fileBrowserMenu.drawAll();
      }
    } catch(Exception e) {
      // The folder's connection is closed.
      try {
        if(currentConnection != null) currentConnection.close();
      } catch(IOException ex) {}
      // Falls back to the drive list once. If the root itself fails to list, no further retry
      // happens, so this cannot recurse endlessly.
      if(!currentDir.equals("/")) {
        currentDir = "/";
        reloadFileBrowser();
      }
    }
    
    System.gc();
  }
  
  /**
   * Case-insensitive suffix test for the five supported formats. It decides both which files are
   * listed and whether a selection opens an image or enters a folder.
   */
  private static boolean isImageFile(String name) {
    return name.toLowerCase().endsWith("png") |
           name.toLowerCase().endsWith("gif") |
           name.toLowerCase().endsWith("jpg") |
           name.toLowerCase().endsWith("jpeg") |
           name.toLowerCase().endsWith("bmp") ;
  }
  
	/**
	 * Builds the menu on first use. Then, on every call, it disables Save and removes the Back
	 * label while the canvas has no pixels, since there is no image to save or return to.
	 */
	public static void showMainMenu() {
		if(mainMenu == null) {
      mainMenu = new ListMenu(Labels.translate("menu"));
			try {
				mainMenu.addItem(Labels.translate("new"), Image.createImage("/res/file.png"));
				mainMenu.addItem(Labels.translate("open"), Image.createImage("/res/folder.png"));
				mainMenu.addItem(Labels.translate("save"), Image.createImage("/res/save.png"));
				mainMenu.addItem(Labels.translate("about"), Image.createImage("/res/about.png"));
				mainMenu.addItem(Labels.translate("exit"), Image.createImage("/res/exit.png"));
			  mainMenu.setSoftLabel(1, Labels.translate("select"));
        mainMenu.listener = instance;
			} catch(Exception ex) {}
		}
		// With no image loaded, pressing the right key falls through to the canvas branch in
		// onDisplayEvent, so the label is hidden instead.
		if(imageCanvas.pixels == null) {
			mainMenu.setItemEnabled(false, 2);
			mainMenu.rightLabel = null;
		} else {
			mainMenu.setItemEnabled(true, 2);
			mainMenu.setSoftLabel(-1, Labels.translate("back"));
		}
		GrafShotMIDlet.display.setCurrent(mainMenu);
	}
	
	/**
	 * The item order matches the otherMenu switch: scale, canvas size, image size, adjustments,
	 * warp, rotate, background, opacity. A missing icon stops the remaining items from being
	 * added.
	 */
	public static final void showOtherMenu() {
		if(otherMenu == null) {
			otherMenu = new ListMenu(Labels.translate("other"));
			try {
				otherMenu.addItem(Labels.translate("img_scale"), Image.createImage("/res/scale.png"));
        otherMenu.addItem(Labels.translate("canvas_size"), Image.createImage("/res/canvas_size.png"));
        otherMenu.addItem(Labels.translate("image_size"), Image.createImage("/res/resize.png"));
        otherMenu.addItem(Labels.translate("adjustments"), Image.createImage("/res/adj.png"));
        otherMenu.addItem(Labels.translate("warp"), Image.createImage("/res/warp.png"));
        otherMenu.addItem(Labels.translate("rotate"), Image.createImage("/res/rotate.png"));
        otherMenu.addItem(Labels.translate("img_fon"), Image.createImage("/res/img_fon.png"));
        otherMenu.addItem(Labels.translate("opacity"), Image.createImage("/res/opacity.png"));
			} catch(IOException e) {}
			otherMenu.setSoftLabel(1, Labels.translate("select"));
			otherMenu.setSoftLabel(-1, Labels.translate("back"));
			otherMenu.listener = instance;
		}
		GrafShotMIDlet.display.setCurrent(otherMenu);
	}
	
	/**
	 * Seeds the picker with the palette entry currently in use on every call, not just when the
	 * picker is first created.
	 */
	public static final void showColorPicker() {
		if(colorPicker == null) {
			colorPicker = new ColorPickerCanvas();
		}
		ColorPickerCanvas.setColor(imageCanvas.palette[imageCanvas.paletteIndex]);
		GrafShotMIDlet.display.setCurrent(colorPicker);
	}
	
	/**
	 * Each row of entries starts with a group header followed by that group's tools. The expanded
	 * array keeps one open or closed flag per row.
	 */
	public static final void showInstruments() {
		if(instrumentsMenu == null) {
			instrumentsMenu = new CheckListMenu(Labels.translate("instruments"));
			instrumentsMenu.entries = new String[][] { 
					{Labels.translate("drawing"), Labels.translate("pen"),
					 Labels.translate("line"), Labels.translate("ellipse"),Labels.translate("fill_ellipse"),
					 Labels.translate("curve"), Labels.translate("rect"), Labels.translate("fillrect")},
					{Labels.translate("select_area"),Labels.translate("rectangular"), 
					 Labels.translate("elliptical")},
					{Labels.translate("fill"),Labels.translate("fillflood"),
					 Labels.translate("gradient")},
			};
			// Sized from entries, so adding a group needs no separate change here.
			instrumentsMenu.expanded = new boolean[instrumentsMenu.entries.length];
			instrumentsMenu.cursorOffset = 0;
			instrumentsMenu.setSoftLabel(1, Labels.translate("select"));
			instrumentsMenu.setSoftLabel(-1, Labels.translate("back"));
			instrumentsMenu.listener = instance;
		}
		GrafShotMIDlet.display.setCurrent(instrumentsMenu);
	}
	
	/**
	 * The item order is the adjustmentType code read by setupAdjustment and applyAdjustment: 0
	 * quantizer through 6 balance.
	 */
	private static void showAdjustments() {
		if(adjustmentsMenu == null) {
			adjustmentsMenu = new ListMenu(Labels.translate("adjustments"));
			adjustmentsMenu.addItem(Labels.translate("quantizer"), null);
			adjustmentsMenu.addItem(Labels.translate("invert"), null);
			adjustmentsMenu.addItem(Labels.translate("contrast"), null);
			adjustmentsMenu.addItem(Labels.translate("brightness"), null);
			adjustmentsMenu.addItem(Labels.translate("sepia"), null);
			adjustmentsMenu.addItem(Labels.translate("posterize"), null);
			adjustmentsMenu.addItem(Labels.translate("balance"), null);
			adjustmentsMenu.setSoftLabel(1, Labels.translate("select"));
			adjustmentsMenu.setSoftLabel(-1, Labels.translate("back"));
			adjustmentsMenu.listener = instance;
		}
		GrafShotMIDlet.display.setCurrent(adjustmentsMenu);
	}
	
	/**
	 * The item order is the effectType code 0 to 19 used by setupEffect and applyEffect. These
	 * labels are fixed English, not translated.
	 */
	public static void showEffects() {
		if(effectsMenu == null) {
			effectsMenu = new ListMenu(Labels.translate("effects"));
			effectsMenu.setSoftLabel(1, Labels.translate("select"));
			effectsMenu.setSoftLabel(-1, Labels.translate("back"));
			effectsMenu.listener = instance;
			
			effectsMenu.addItem("Oil Painting", null);
			effectsMenu.addItem("Edge Detect", null);
			effectsMenu.addItem("Emboss", null);
			effectsMenu.addItem("Frosted Glass", null);
			effectsMenu.addItem("Relief", null);
			effectsMenu.addItem("Gaussian Blur", null);
			effectsMenu.addItem("Crystallize", null);
			effectsMenu.addItem("Weave", null);
			effectsMenu.addItem("Smear", null);
			effectsMenu.addItem("Median", null);
			effectsMenu.addItem("Chrome", null);
			effectsMenu.addItem("Threshold", null);
			effectsMenu.addItem("Solarize", null);
			effectsMenu.addItem("Dither", null);
			effectsMenu.addItem("Floyd Steinberg Dither", null);
			effectsMenu.addItem("Zoom Blur", null);
			effectsMenu.addItem("Diffusion", null);
			effectsMenu.addItem("Sharpen", null);
			effectsMenu.addItem("Contour", null);
			effectsMenu.addItem("Red Eye Remove", null);
		}
		GrafShotMIDlet.display.setCurrent(effectsMenu);
	}
	
  /**
   * The item order is the warpType code: 0 water, 1 bulge, 2 sphere.
   */
  private static void showWarp() {
		if(warpMenu == null) {
			warpMenu = new ListMenu(Labels.translate("warp"));
			warpMenu.setSoftLabel(1, Labels.translate("select"));
			warpMenu.setSoftLabel(-1, Labels.translate("back"));
			warpMenu.listener = instance;
			
			warpMenu.addItem("Water", null);
			warpMenu.addItem("Bulge", null);
			warpMenu.addItem("Sphere", null);
		}
		GrafShotMIDlet.display.setCurrent(warpMenu);
	}
  
  /**
   * The selected index is stored directly as the canvas gradientType: 0 linear, 1 bilinear.
   */
  public static void showGradient() {
    if(gradientMenu == null) {
      gradientMenu = new ListMenu(Labels.translate("gradient_pr"));
      gradientMenu.setSoftLabel(1, Labels.translate("select"));
      gradientMenu.setSoftLabel(-1, Labels.translate("cancel"));
      gradientMenu.listener = instance;
      gradientMenu.addItem(Labels.translate("linear"), null);
      gradientMenu.addItem(Labels.translate("bilinear"), null);
    }
    GrafShotMIDlet.display.setCurrent(gradientMenu);
  }
  
  /**
   * One 0/1 slider mirrors smoothFill. On reuse it is reset from the canvas, so a cancelled change
   * is not shown next time.
   */
  public static void showFloodFill() {
    if(floodFillForm == null) {
      floodFillForm = new SliderMenu(Labels.translate("fflood_pr"));
      floodFillForm.setSoftLabel(1, Labels.translate("select"));
      floodFillForm.setSoftLabel(-1, Labels.translate("cancel"));
      floodFillForm.listener = instance;
      floodFillForm.addSlider(Labels.translate("smooth"), 0, 1, false, 
          imageCanvas.smoothFill?1:0);
    } else {
      floodFillForm.setValue(0, imageCanvas.smoothFill?1:0);
    }
    GrafShotMIDlet.display.setCurrent(floodFillForm);
  }
  
  /**
   * Slider 0 is antialiasing (0 or 1) and slider 1 is the line diameter from 1 to 15. Both are
   * refreshed from the canvas on reuse.
   */
  public static void showPrimitive() {
    if(primitiveForm == null) {
      primitiveForm = new SliderMenu(Labels.translate("prim_pr"));
      primitiveForm.setSoftLabel(1, Labels.translate("select"));
      primitiveForm.setSoftLabel(-1, Labels.translate("cancel"));
      primitiveForm.listener = instance;
      primitiveForm.addSlider(Labels.translate("antialiasing"), 0, 1, false, imageCanvas.antialias?1:0);
      primitiveForm.addSlider(Labels.translate("diameter"), 1, 15, true, imageCanvas.diameter);
    } else {
      primitiveForm.setValue(0, imageCanvas.antialias?1:0);
      primitiveForm.setValue(1, imageCanvas.diameter);
    }
    GrafShotMIDlet.display.setCurrent(primitiveForm);
  }
  
  /**
   * Paste (index 2) and clear buffer (index 4) are enabled only while the paste buffer holds data.
   * This is checked on every show, so the menu follows copy and cut.
   */
  public static void showSelect() {
    if(selectMenu == null) {
      selectMenu = new ListMenu(Labels.translate("select_pr"));
      selectMenu.setSoftLabel(1, Labels.translate("select"));
      selectMenu.setSoftLabel(-1, Labels.translate("cancel"));
      selectMenu.listener = instance;
      selectMenu.addItem(Labels.translate("cut"), null);
      selectMenu.addItem(Labels.translate("copy"), null);
      selectMenu.addItem(Labels.translate("paste"), null);
      selectMenu.addItem(Labels.translate("clear"), null);
      selectMenu.addItem(Labels.translate("clear_buffer"), null);
      
      selectionTool = new PasteCanvas();
      selectionTool.listener = instance;
    }
    
    selectMenu.setItemEnabled(!selectionTool.isBufferEmpty(), 2);
    selectMenu.setItemEnabled(!selectionTool.isBufferEmpty(), 4);
    
    GrafShotMIDlet.display.setCurrent(selectMenu);
  }
  
	/**
	 * Cancel returns to the main menu. Save maps the format choice to an extension and joins path,
	 * name and extension by plain concatenation, so the path must end with a separator, as in
	 * "e:/other/" + "grafshot" + ".png".
	 */
	public final void commandAction(Command cmd, Displayable d) {
		if(cmd == cancelCommand) {
			showMainMenu();
		}
		if(cmd == saveCommand) {
			fileName = fileNameField.getString();
			String format = "";
			switch(formatChoice.getSelectedIndex()) {
			   case 0: 
					   format = ".bmp"; 
					   break;
			   case 1: 
					   format = ".png"; 
					   break;
			   case 2: 
					   format = ".gif"; 
					   break;
			   case 3: 
					   format = ".jpg"; 
					   break;
			}
			
			// The gauge runs from 0 to 8, so adding 1 gives a stored quality from 1 to 9.
			ImageExporter.quality = qualityGauge.getValue() + 1;
			// The format index is passed along with the path, so the exporter gets the same 0 to 3
			// code that chose the extension.
			ImageExporter.save(pathField.getString() + fileName + format, 
			    formatChoice.getSelectedIndex());
			GrafShotMIDlet.display.setCurrent(imageCanvas);
		}
	}
	
	/**
	 * Dispatches by comparing the source screen with each cached screen. A soft key above 0
	 * confirms; 0 or below goes back or cancels. Most branches return once handled.
	 */
	public final void onDisplayEvent(Displayable d, int softKey) {
	  if(d == fileBrowserMenu) {
      String name;
      // A soft key of 0 or below is the right one, cancel, which returns to the main menu.
      if(softKey > 0) {
        // An image name opens the file. Anything else is a drive, a folder or "..", which changes
        // currentDir and lists again.
        if(isImageFile(name = fileBrowserMenu.getItem(fileBrowserMenu.getSelectedIndex()))) {
          FileConnection fc = null;
          InputStream stream = null;
          try {
            // Opened read-only. The path is the current folder joined with the selected file name.
            fc = (FileConnection) Connector.open("file:///" + currentDir + name, Connector.READ);
            stream = fc.openInputStream();
            // BMP files are passed as format 0. Every other type is passed as -1.
            int format = -1;
            if(name.toLowerCase().endsWith("bmp")) {
              format = 0;
            }
            // The canvas is shown only after a successful load; otherwise the browser stays on
            // screen.
            if(ImageLoader.load(stream, format)) {
              GrafShotMIDlet.display.setCurrent(imageCanvas);
            }
          } catch(Exception ex) {
            System.out.println("load image error:" + ex);
          } finally {
            // The loader closes the stream only when it reads to the end.
            try {
              if(stream != null) stream.close();
              if(fc != null) fc.close();
            } catch(IOException ex) {}
          }
        } else {
          //folders
          if(currentDir.equals("/")) {
            // At the drive list the selected name, such as "e:/", becomes the whole current path.
            currentDir = name;
          } else {
            if(name.equals("..")) {
              // Searches for the '/' before the trailing one. "e:/other/" finds index 2 and
              // becomes "e:/". "e:/" finds none, gives -1 and returns to the drive list.
              int idx = currentDir.lastIndexOf('/', currentDir.length() - 2);
              if(idx != -1) {
                currentDir = currentDir.substring(0, idx + 1);
              } else {
                currentDir = "/";
              }
            } else {
              // Folder names end with '/', so appending one keeps the trailing separator, e.g.
              // "e:/" + "other/".
              currentDir = currentDir + name;
            }
          }
          reloadFileBrowser();
        }
      } else {
        showMainMenu();
      }
      
      return;
    } 
	  
    if(d == instrumentsMenu) {
			if(softKey > 0) {
				// The offsets 7 and 9 equal the number of tools listed before each group: seven
				// drawing tools, then two selection tools. This gives each tool its own toolMode.
				switch(instrumentsMenu.getSelectedGroup()) {
					case 0: // drawing
						imageCanvas.toolMode = instrumentsMenu.getSelectedItem();
						break;
					case 1: // select area
						imageCanvas.toolMode = instrumentsMenu.getSelectedItem() + 7;
						break;
					case 2: // fill
						imageCanvas.toolMode = instrumentsMenu.getSelectedItem() + 9;
						break;
				}
			}
			// The canvas comes back whether the choice was confirmed or cancelled. This branch
			// does not return, so the checks below still run, but none of them match this screen.
			GrafShotMIDlet.display.setCurrent(imageCanvas);
		} 
    
    if(d == imageSizeForm) {
			if(softKey > 0) {
				int w = Integer.parseInt(imageSizeForm.getText(0));
				int h = Integer.parseInt(imageSizeForm.getText(1));
				// A zero dimension is raised to 1, so the resize never gets an empty width or
				// height. The canvas-size and new-image forms do the same.
				w = w == 0?1:w;
				h = h == 0?1:h;
				Transform.resizeBicubic(w, h);
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			} else {
				showOtherMenu();
			}
			return;
		}
    
		if(d == canvasSizeForm) {
			if(softKey > 0) {
				int w = Integer.parseInt(canvasSizeForm.getText(0));
				int h = Integer.parseInt(canvasSizeForm.getText(1));
				w = w == 0?1:w;
				h = h == 0?1:h;
				Transform.resizeCanvas(w, h);
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			} else {
				showOtherMenu();
			}
			return;
		}
    
		if(d == scaleForm) {
			if(softKey > 0) {
				// Applies the slider's 1 to 6 value as the canvas zoom before showing the canvas.
				imageCanvas.setZoom(scaleForm.getValue(0));
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			} else {
				showOtherMenu();
			}
			return;
		}
    
		if(d == otherMenu) {
			if(softKey > 0) {
				switch(otherMenu.getSelectedIndex()) {
					case 0: // scale
						if(scaleForm == null)  {
							scaleForm = new SliderMenu(Labels.translate("img_scale"));
							// The slider runs from 1 to 6 in steps of 1. It starts at the current
							// zoom and is reset to it each time it is shown.
							scaleForm.addSlider(Labels.translate("scale"), 1, 6, true, Bitmap.getZoom());
							scaleForm.setSoftLabel(1, Labels.translate("select"));
							scaleForm.setSoftLabel(-1, Labels.translate("back"));
							scaleForm.listener = instance;
						} else {
							scaleForm.setValue(0, Bitmap.getZoom());
						}
						GrafShotMIDlet.display.setCurrent(scaleForm);
						break;
					case 1: // canvas size
						// a partial selection crops the image instead
						if(imageCanvas.selMinX != 0 || imageCanvas.selMinY != 0 || 
              imageCanvas.selMaxX != imageCanvas.pixelWidth - 1 || 
              imageCanvas.selMaxY != imageCanvas.pixelHeight - 1) {
							// The selection is partial when it is not the full image. For a 100 by
							// 80 image the full selection is 0,0 to 99,79, and anything else crops
							// to the selection instead of opening the size form.
							Transform.cropToSelection();
							GrafShotMIDlet.display.setCurrent(imageCanvas);
							break;
						}           
						
						if(canvasSizeForm == null) {
							canvasSizeForm = new EntryMenu(Labels.translate("canvas_size"));
							canvasSizeForm.setSoftLabel(1, Labels.translate("ok"));
							canvasSizeForm.setSoftLabel(-1, Labels.translate("cancel"));
							canvasSizeForm.listener = instance;
							canvasSizeForm.addField(Labels.translate("width"));
							canvasSizeForm.addField(Labels.translate("height"));
						} 
						// Prefilled with the current pixel size, so confirming without edits keeps
						// the dimensions.
						canvasSizeForm.setText(imageCanvas.pixelWidth + "", 0);
						canvasSizeForm.setText(imageCanvas.pixelHeight + "", 1);
						GrafShotMIDlet.display.setCurrent(canvasSizeForm);
						break;
					case 2:// image size
						if(imageSizeForm == null) {
							imageSizeForm = new EntryMenu(Labels.translate("image_size"));
							imageSizeForm.setSoftLabel(1, Labels.translate("ok"));
							imageSizeForm.setSoftLabel(-1, Labels.translate("cancel"));
              imageSizeForm.listener = instance;
							imageSizeForm.addField(Labels.translate("width"));
							imageSizeForm.addField(Labels.translate("height"));
						}
						imageSizeForm.setText(imageCanvas.pixelWidth + "", 0);
						imageSizeForm.setText(imageCanvas.pixelHeight + "", 1);
						GrafShotMIDlet.display.setCurrent(imageSizeForm);
						break;
					case 3: // adjustments
						showAdjustments();
						break;
					case 4: // warp
						showWarp();
						break;
					case 5: // rotate
						if(rotateForm == null) {
							// The rotate preview is created once. Its sliders are rebuilt on every
							// open, so the angle always starts at 0 while the cut flag starts from
							// cutRotate.
							rotateForm = new PixelBuffer((byte) 4);
                            rotateForm.setTitle(Labels.translate("rotate"));
							rotateForm.listener = instance;
						}
						rotateForm.clearSliders();
						// The second argument is the index that getSliderValue reads back later.
						// It is followed by minimum, maximum, initial value and step, as in every
						// addSlider call in this class.
						rotateForm.addSlider(Labels.translate("angle"), 0, 0, 360, 0, 1, true);
						rotateForm.addSlider(Labels.translate("cut_rotate"), 1, 0 , 1, cutRotate, 1, false);
						
						// The rotate preview is shown only if computing it did not run out of
						// memory. Otherwise the other menu stays on screen.
						if(applyRotate()) 	{
							GrafShotMIDlet.display.setCurrent(rotateForm);
						}
						break;
					case 6: // background
						if(backgroundMenu == null) {
							backgroundMenu = new ListMenu(Labels.translate("img_fon"));
							backgroundMenu.setSoftLabel(1, Labels.translate("select"));
							backgroundMenu.setSoftLabel(-1, Labels.translate("back"));
							backgroundMenu.listener = instance;
							backgroundMenu.addItem(Labels.translate("black"), null);
							backgroundMenu.addItem(Labels.translate("gray"), null);
							backgroundMenu.addItem(Labels.translate("white"), null);
						}
						GrafShotMIDlet.display.setCurrent(backgroundMenu);
						break;
					case 7: // opacity
						if(opacityForm == null) {
							opacityForm = new SliderMenu(Labels.translate("opacity"));
							opacityForm.setSoftLabel(1, Labels.translate("select"));
							opacityForm.setSoftLabel(-1, Labels.translate("cancel"));
              opacityForm.listener = instance;
							// The range is -128 to 128 and it starts at 0, so confirming without
							// moving the slider passes 0 to adjustAlpha.
							opacityForm.addSlider(Labels.translate("opacity_val"), -128, 128, 
                  true, 0);
						} else {
							// Reset to 0 on every open, so the opacity change does not repeat the
							// previous one.
							opacityForm.setValue(0, 0);
						}
						GrafShotMIDlet.display.setCurrent(opacityForm);
						break;
				}
			} else {
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			}
			return;
		}
    
		if(d == sizeForm) {
			if(softKey > 0) {
				int w = Integer.parseInt(sizeForm.getText(0));
				int h = Integer.parseInt(sizeForm.getText(1));
				w = w == 0?1:w;
				h = h == 0?1:h;
				// Creates a fresh image of the entered size, after raising zero dimensions to 1.
				Transform.reallocate(w, h);
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			} else {
				showMainMenu();
			}
			return;
		}
    
		if(d == mainMenu) {
			if(softKey > 0) {
				switch(mainMenu.getSelectedIndex()) {
					case 0: // new
						if(sizeForm == null) {
							sizeForm = new EntryMenu(Labels.translate("size"));
							sizeForm.setSoftLabel(1, Labels.translate("ok"));
							sizeForm.setSoftLabel(-1, Labels.translate("cancel"));
							sizeForm.listener = instance;
							sizeForm.addField(Labels.translate("width"));
							sizeForm.addField(Labels.translate("height"));
						}
						// Prefilled from the canvas's newWidth and newHeight, not from the current
						// image size.
						sizeForm.setText(imageCanvas.newWidth + "", 0);
						sizeForm.setText(imageCanvas.newHeight + "", 1);
						GrafShotMIDlet.display.setCurrent(sizeForm);
						break;
					case 1: // open
						reloadFileBrowser();
						break;
					case 2: // save as
						// Rebuilt on every save request. The command objects change each time, and
						// commandAction compares against the current ones.
						saveForm = new Form(Labels.translate("save_as"));
						saveCommand = new Command(Labels.translate("save"), Command.SCREEN, 3);
						cancelCommand = new Command(Labels.translate("cancel"), Command.SCREEN, 4);
						// At the drive list the default path is "e:/other/". Otherwise it is the
						// folder last browsed.
						pathField = new TextField(Labels.translate("path"), (currentDir.equals("/")?"e:/other/":currentDir), 40, TextField.ANY);
						fileNameField = new TextField(Labels.translate("file_name"), fileName, 40, TextField.ANY);
						formatChoice = new ChoiceGroup(Labels.translate("file_format"), Choice.EXCLUSIVE, 
								new String[] {"bmp", "png", "gif", "jpg"}, null);
						// The gauge runs from 0 to 8, one below the stored quality.
						qualityGauge = new Gauge(Labels.translate("file_quality"), true, 8, ImageExporter.quality - 1);
						
						saveForm.addCommand(saveCommand);
						saveForm.addCommand(cancelCommand);
						saveForm.append(pathField);
						saveForm.append(fileNameField);
						saveForm.append(formatChoice);
						saveForm.append(qualityGauge);
						
						// The save form uses LCDUI commands, not soft-key events, so this
						// controller is also registered as its CommandListener.
						saveForm.setCommandListener(this);
						GrafShotMIDlet.display.setCurrent(saveForm);
                        System.gc();
						break;
					case 3: // about
						if(aboutForm == null) {
							aboutForm = new TextMenu(Labels.translate("about"));
							aboutForm.setSoftLabel(-1, Labels.translate("back"));
							aboutForm.listener = instance;
              try {
                // The about bytes are decoded as UTF-8 once, when the form is created. If the
                // encoding is unsupported, the form has no text.
                aboutForm.setText(new String(aboutData, "UTF-8"));
              } catch(UnsupportedEncodingException e) {}
						} 
						GrafShotMIDlet.display.setCurrent(aboutForm);
						break;
					case 4: // exit
						// Exit passes true, so the MIDlet is destroyed unconditionally.
						GrafShotMIDlet.midlet.destroyApp(true);
						break;
				}
			} else {
				// Back from the main menu returns to the canvas. With no image the Back label is
				// hidden by showMainMenu.
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			}
			return;
		} 
		// Any soft key on the adjustment preview leads back to the adjustments list.
		if(d == adjustmentForm) {
			showAdjustments();
			return;
		}
    
		if(d == effectsMenu) {
			if(softKey > 0) {
				if(effectForm == null) {
					effectForm = new PixelBuffer((byte) 1);
					// effectForm registers this rather than instance. Both refer to the same
					// controller once the constructor has run.
					effectForm.listener = this;
				}
				
				// effectType must be set before setupEffect and applyEffect, since both switch on
				// it. setup rebuilds the sliders from the stored values, and apply reads them
				// back.
				effectType  = effectsMenu.getSelectedIndex();
				setupEffect();
				// The preview is shown only when the filter finished without running out of
				// memory. Otherwise the effects list stays.
				if(applyEffect()) {
					GrafShotMIDlet.display.setCurrent(effectForm);
				}
			} else {
				GrafShotMIDlet.display.setCurrent(imageCanvas);
			}
			return;
		} 
    
		if(d == adjustmentsMenu) {
			if(softKey > 0) {
				if(adjustmentForm == null) {
					adjustmentForm = new PixelBuffer((byte) 3);
					adjustmentForm.listener = instance;
				}
				
				// Same sequence as effects: store the type, rebuild the sliders, compute, and show
				// the preview only on success.
				adjustmentType  = adjustmentsMenu.getSelectedIndex();
				setupAdjustment();
				if(applyAdjustment()) {
					GrafShotMIDlet.display.setCurrent(adjustmentForm);
				}
			} else {
				// Back from adjustments goes to the other menu, the screen that opened the
				// adjustments list.
				showOtherMenu();
			}
			return;
		} 
		
		if(d == effectForm) {
			showEffects();
			return;
		} 
		if(d == warpMenu) {
			if(softKey > 0) {
				if(warpForm == null) {
					warpForm = new PixelBuffer((byte) 2);
					warpForm.listener = this;
				}
				
				// warpType drives both setupWarp and applyWarp, so it is set first.
				warpType = warpMenu.getSelectedIndex();
				setupWarp();
				
				if(applyWarp()) {
					GrafShotMIDlet.display.setCurrent(warpForm);
				}
			} else {
				showOtherMenu();
			}
			return;
		} 
		if(d == warpForm) {
			showWarp();
			return;
		} 
		if(d == rotateForm) {
			showOtherMenu();
			return;
		}
		if(d == aboutForm) {
			showMainMenu();
            return;
		}
    if(d == gradientMenu) {
      if(softKey > 0) {
        // The selected index becomes gradientType. Cancelling keeps the previous value.
        imageCanvas.gradientType = gradientMenu.getSelectedIndex();
      }
      GrafShotMIDlet.display.setCurrent(imageCanvas);
      return;
    }
    if(d == floodFillForm) {
      if(softKey > 0) {
        // Slider value 1 turns smooth flood fill on and 0 turns it off.
        imageCanvas.smoothFill = floodFillForm.getValue(0) == 1;
      }
      GrafShotMIDlet.display.setCurrent(imageCanvas);
      return;
    }
    if(d == primitiveForm) {
      if(softKey > 0) {
        imageCanvas.antialias = primitiveForm.getValue(0) == 1;
        imageCanvas.diameter = primitiveForm.getValue(1);
        // The painter gets the same antialias and diameter values, so the next strokes use the
        // settings just stored on the canvas.
        imageCanvas.painter.setAntialias(imageCanvas.antialias);
        imageCanvas.painter.setLineWidth(imageCanvas.diameter);
      }
      GrafShotMIDlet.display.setCurrent(imageCanvas);
      return;
    }
    if(d == selectMenu) {
      if(softKey > 0) {
        switch(selectMenu.getSelectedIndex()) {
          case 0: //cut
            // Width and height come from inclusive bounds, hence the +1. Cut copies first and then
            // clears the same area.
            selectionTool.copy(imageCanvas.selMinX, imageCanvas.selMinY,
                imageCanvas.selMaxX - imageCanvas.selMinX + 1, imageCanvas.selMaxY - imageCanvas.selMinY + 1);
            selectionTool.clearSelection();
            // The canvas is flagged for redraw, since clearing changed pixels while another screen
            // was showing.
            imageCanvas.repaintPending = true;
            break;
          case 1: //copy
            selectionTool.copy(imageCanvas.selMinX, imageCanvas.selMinY,
                imageCanvas.selMaxX - imageCanvas.selMinX + 1, imageCanvas.selMaxY - imageCanvas.selMinY + 1);
            break;
          case 2: //paste
            // Returns at once, so the paste canvas stays visible instead of the canvas shown
            // below.
            GrafShotMIDlet.display.setCurrent(selectionTool);
            return;
          case 3: //clear
            selectionTool.clearSelection();
            imageCanvas.repaintPending = true;
            break;
          case 4: //clear buffer
            selectionTool.clearBuffer();
            break;
        }
      }
      
      GrafShotMIDlet.display.setCurrent(imageCanvas);
      return;
    }
    if(d == selectionTool) {
      if(softKey > 0) {
        // Only a confirmed paste marks the canvas for redraw. Cancelling just returns to it.
        imageCanvas.repaintPending = true;
      }
      GrafShotMIDlet.display.setCurrent(imageCanvas);
      return;
    }
    if(d == backgroundMenu) {
      if(softKey > 0) {
        // The index is stored as the global color scheme: 0 black, 1 gray, 2 white.
        Bitmap.colorSchemeIndex = backgroundMenu.getSelectedIndex();
        imageCanvas.repaintPending = true;
        GrafShotMIDlet.display.setCurrent(imageCanvas);
      } else {
        // Back goes directly to the cached other menu without calling showOtherMenu.
        GrafShotMIDlet.display.setCurrent(otherMenu);
      }
      return;
    }
    if(d == opacityForm) {
        if(softKey > 0) {
          // The slider value, from -128 to 128, goes straight to adjustAlpha, and then the canvas
          // redraws.
          Transform.adjustAlpha(opacityForm.getValue(0));
          imageCanvas.repaintPending = true;
          GrafShotMIDlet.display.setCurrent(imageCanvas);
        } else {
          GrafShotMIDlet.display.setCurrent(otherMenu);
        }
      return;
    }
	}

	private static Transform transformEngine;
	public static int warpType;
	/**
	 * Slider values saved between warp runs. wavelength and warpAmplitude apply only to water; the
	 * sphere values apply only to sphere.
	 */
	private static int warpRadius, warpAmplitude, wavelength,
			sphereRadius, sphereRadius2, refractionIndex;
	/**
	 * Rebuilds the warp sliders from the stored values and centres the effect at the image middle
	 * (0.5, 0.5). Water and bulge pass 0 as the third setCenter argument; sphere passes 1.
	 */
	public static void setupWarp() {
		switch(warpType) {
			case 0: // water
				warpForm.clearSliders();
				// Radius runs from 30 to 200 in steps of 10. Bulge reuses it as a strength
				// percentage.
				warpForm.addSlider(Labels.translate("radius"), 0 , 30, 200, warpRadius, 10, true);
				warpForm.addSlider(Labels.translate("amplitude"), 1, 1, 10, warpAmplitude, 1, true);
				warpForm.addSlider(Labels.translate("wavelength"), 2, 4, 40, wavelength, 1, true);
				warpForm.setCenter(0.5f, 0.5f, (byte) 0);
				warpForm.setRadius(warpRadius);
				break;
			case 1: // bulge
				warpForm.clearSliders();
				warpForm.addSlider(Labels.translate("radius"), 0 , 30, 200, warpRadius, 10, true);
				warpForm.setCenter(0.5f, 0.5f, (byte) 0);
				warpForm.setRadius(warpRadius);
				break;
			case 2: // sphere
				warpForm.clearSliders();
				warpForm.addSlider(Labels.translate("radius"), 0 , 30, 200, sphereRadius, 10, true);
				// Refraction runs from 15 to 40 in steps of 5. Divided by 10 it spans 1.5 to 4.0.
				warpForm.addSlider(Labels.translate("refraction_index"), 1, 15, 40, refractionIndex, 5, true);
				warpForm.setCenter(0.5f, 0.5f, (byte) 1);
				warpForm.setRadius(sphereRadius);
				break;
			default:
				break;
		}
	}
	
  private static WarpEngine warpEngine;
  
  /**
   * Reads the sliders into the static fields, then renders the chosen warp into the preview.
   * Running out of memory returns false, so the caller keeps the current screen.
   */
  public static boolean applyWarp() {
  	if(warpEngine == null) {
  		warpEngine = new WarpEngine();
  	} 
  	
  	try {
      switch(warpType) {
        case 0: // water
          warpRadius = warpForm.getSliderValue(0);
          warpAmplitude = warpForm.getSliderValue(1);
          wavelength = warpForm.getSliderValue(2);
          
          // Amplitude is divided by 10, so slider value 3 becomes 0.3.
          warpEngine.water(warpForm.getCenterX(),
              warpForm.getCenterY(),
              warpRadius, warpAmplitude / 10.0f, wavelength);
          break;
        case 1: // bulge
        {
          warpRadius = warpForm.getSliderValue(0);
          float relativeX = warpForm.getCenterX();
          float relativeY = warpForm.getCenterY();
          // The radius slider doubles as the strength percentage, so 150 gives a strength of 1.5.
          float strengthPercent = warpRadius;
          // The output buffer is prepared before any pixel is written to PixelBuffer.previewPixels.
          PixelBuffer.resetPreview();
          float centerX = warpEngine.surface.pixelWidth * relativeX;
          float centerY = warpEngine.surface.pixelHeight * relativeY;
          // The bulge radius is the smaller centre coordinate. For a 200 by 100 image the centre
          // is (100, 50) and the radius is 50, so the bulge fits the shorter side.
          float radius = Math.min(centerX, centerY);
          float strength = strengthPercent / 100.0f;
          int height = warpEngine.surface.pixelHeight;
          int width = warpEngine.surface.pixelWidth;
          for(int y = 0; y < height; y++) {
            int dst = warpEngine.surface.toIndex(0, y);
            int src = dst;
            float dy = y - centerY;
            for(int x = 0; x < width; x++) {
              float dx = x - centerX;
              // falloff is 1 at the centre and falls to 0 at the radius. Pixels at or beyond the
              // radius are copied unchanged.
              float falloff = 1.0f - (float) Math.sqrt(dx * dx + dy * dy) / radius;
              if(falloff > 0.0f) {
                // pixel inside the bulge: sample the source bilinearly
                float scale = 1.0f - strength * falloff * falloff;
                float srcY = dy * scale + centerY;
                float srcX = dx * scale + centerX;
                int x0 = (int) Math.floor(srcX);
                // Fractions are in 1/256 units. For srcX 10.25, x0 is 10, fracX 64 and invX 192.
                int fracX = (int) (256.0f * (srcX - x0));
                int invX = 256 - fracX;
                int y0 = (int) Math.floor(srcY);
                int fracY = (int) (256.0f * (srcY - y0));
                int invY = 256 - fracY;
                // The four bilinear weights multiply to a total of 256 * 256 = 65536. With fracX
                // 64 and fracY 0: w1 = 49152, w2 = 16384, w3 = w4 = 0.
                int w1 = invX * invY;
                int w2 = fracX * invY;
                int w3 = invX * fracY;
                int w4 = fracX * fracY;
                // wrap the sample coordinates around the image edges
                int left = x0;
                if(x0 < 0) {
                  // A negative sample wraps to the right edge. For width 100, x0 = -1 gives 99 and
                  // x0 = -3 gives 99 + (-2) = 97, because Java's % keeps the dividend's sign.
                  left = width - 1 + (x0 + 1) % width;
                } else if(x0 > width - 1) {
                  left = x0 % width;
                }
                int top = y0;
                if(y0 < 0) {
                  top = height - 1 + (y0 + 1) % height;
                } else if(y0 > height - 1) {
                  top = y0 % height;
                }
                int right;
                // The right neighbour of the last column wraps to column 0, so every sample stays
                // inside the image.
                if(left == width - 1) {
                  right = 0;
                } else {
                  right = left + 1;
                }
                int bottom;
                // The row below the last row also wraps, to row 0.
                if(top == height - 1) {
                  bottom = 0;
                } else {
                  bottom = top + 1;
                }
                int c1 = warpEngine.surface.pixels[warpEngine.surface.toIndex(left, top)];
                int c2 = warpEngine.surface.pixels[warpEngine.surface.toIndex(right, top)];
                int c3 = warpEngine.surface.pixels[warpEngine.surface.toIndex(left, bottom)];
                int c4 = warpEngine.surface.pixels[warpEngine.surface.toIndex(right, bottom)];
                // (invX + fracX) * (invY + fracY) is 256 * 256, so this check prints only if a
                // fraction falls outside 0 to 256.
                if(w1 + w2 + w3 + w4 != 65536) {
                  System.out.println("w1 + w2 + w3 + w4 must equal 65536!");
                }
                int alphaSum = ColorMath.alpha(c1) * w1 + ColorMath.alpha(c2) * w2
                    + ColorMath.alpha(c3) * w3 + ColorMath.alpha(c4) * w4;
                // Adding half of 65536 before the shift rounds to nearest. Four opaque samples
                // give 255 * 65536, which becomes 255.
                int alpha = alphaSum + 32768 >> 16;
                int red;
                int green;
                int blue;
                // When every sample is fully transparent, alphaSum is 0. Colour is set to 0 so
                // that it is never divided by zero.
                if(alpha == 0) {
                  blue = 0;
                  green = 0;
                  red = 0;
                } else {
                  // colour channels weighted by alpha
                  blue = (int) (((long) ColorMath.alpha(c1) * (c1 & 0xff) * w1
                      + (long) ColorMath.alpha(c2) * (c2 & 0xff) * w2
                      + (long) ColorMath.alpha(c3) * (c3 & 0xff) * w3
                      + (long) ColorMath.alpha(c4) * (c4 & 0xff) * w4) / alphaSum);
                  green = (int) (((long) ColorMath.alpha(c1) * ColorMath.green(c1) * w1
                      + (long) ColorMath.alpha(c2) * ColorMath.green(c2) * w2
                      + (long) ColorMath.alpha(c3) * ColorMath.green(c3) * w3
                      + (long) ColorMath.alpha(c4) * ColorMath.green(c4) * w4) / alphaSum);
                  red = (int) (((long) ColorMath.alpha(c1) * ColorMath.red(c1) * w1
                      + (long) ColorMath.alpha(c2) * ColorMath.red(c2) * w2
                      + (long) ColorMath.alpha(c3) * ColorMath.red(c3) * w3
                      + (long) ColorMath.alpha(c4) * ColorMath.red(c4) * w4) / alphaSum);
                }
                PixelBuffer.previewPixels[dst] = ColorMath.argb(alpha, red, green, blue);
              } else {
                // Outside the bulge the source pixel is copied. src and dst both start at the
                // row's first index and advance together.
                PixelBuffer.previewPixels[dst] = warpEngine.surface.pixels[src];
              }
              dst++;
              src++;
            }
          }
          break;
        }
        case 2: // sphere
          sphereRadius = warpForm.getSliderValue(0);
          // Both sphere radii take slider 0, so the sphere is always circular.
          sphereRadius2 = warpForm.getSliderValue(0);
          refractionIndex = warpForm.getSliderValue(1);
          
          warpEngine.sphere(warpForm.getCenterX(),
              warpForm.getCenterY(),
              refractionIndex / 10.0f, sphereRadius, sphereRadius2);
          break;
        default:
          break;
      }
      System.gc();
      // The preview title is the chosen menu item's text.
      warpForm.setTitle(warpMenu.getItem(warpType));
      return true;
    } catch(OutOfMemoryError e){
      return false;
    }
  }
  
  private static int rChannel, gChannel, bChannel;
  public static int adjustmentType;
  public static void setupAdjustment() {
    switch(adjustmentType) {
      case 0: // quantizer
        adjustmentForm.clearSliders();
        // Colours run from 1 to 1024 (0x400) starting at 256, and quality is 0 or 1. These values
        // are not stored, so they reset on every open.
        adjustmentForm.addSlider(Labels.translate("num_colors"), 0, 1, 0x400, 256, 1, true);
        adjustmentForm.addSlider(Labels.translate("quality"), 1, 0, 1, 0, 1, true);
        break;
      case 1: // invert per channel
        adjustmentForm.clearSliders();
        adjustmentForm.addSlider(Labels.translate("r_channel"), 0, 0, 1, rChannel, 1, false);
        adjustmentForm.addSlider(Labels.translate("g_channel"), 1, 0, 1, gChannel, 1, false);
        adjustmentForm.addSlider(Labels.translate("b_channel"), 2, 0, 1, bChannel, 1, false);
        break;
      case 2: // contrast
        adjustmentForm.clearSliders();
        // Contrast runs from 10 to 100. Divided by 10 when applied, it becomes a factor from 1.0
        // to 10.0.
        adjustmentForm.addSlider(Labels.translate("value"), 0, 10, 100, contrastValue, 1, true);
        break;
      case 3: // brightness
        adjustmentForm.clearSliders();
		adjustmentForm.addSlider(Labels.translate("value"), 0, -100, 100, brightnessValue, 1, true);
        break;
      case 4: // sepia
        adjustmentForm.clearSliders();
      	break;
      case 5: // posterize
        adjustmentForm.clearSliders();
        adjustmentForm.addSlider(Labels.translate("value"), 0, 5, 50, posterizeLevels, 1, true);
        break;
      case 6: // balance
      	adjustmentForm.clearSliders();
      	// The balance offsets run from -255 to 255 per channel and start from the stored offsets.
      	adjustmentForm.addSlider(Labels.translate("r_channel"), 0, -255, 255, redOffset, 1, true);
        adjustmentForm.addSlider(Labels.translate("g_channel"), 1, -255, 255, greenOffset, 1, true);
        adjustmentForm.addSlider(Labels.translate("b_channel"), 2, -255, 255, blueOffset, 1, true);
      	break;
    }
  }
	
	private static ImageFilters adjustEngine;
  /**
   * Applies the chosen adjustment only to the current selection rectangle. Bounds are inclusive,
   * so selMinX 0 and selMaxX 9 give a width of 10.
   */
  public static boolean applyAdjustment() {
    if(adjustEngine == null) {
      adjustEngine = new ImageFilters();
    }
    try {
    	int x = imageCanvas.selMinX,
    		y = imageCanvas.selMinY,
    		w = imageCanvas.selMaxX - imageCanvas.selMinX + 1,
    		h = imageCanvas.selMaxY - imageCanvas.selMinY + 1;
    	
    	// The region must be set before the filter runs, so that the filter works on the selection
    	// only.
    	PixelBuffer.setRegion(x, y, w, h);
      switch(adjustmentType) {
        case 0: // quantizer
          // The quantizer settings go straight to the filter and are not saved, unlike every other
          // adjustment.
          ImageFilters.quantize(adjustmentForm.getSliderValue(0),
              adjustmentForm.getSliderValue(1));
          break;
        case 1: // invert per channel
          rChannel = adjustmentForm.getSliderValue(0);
          gChannel = adjustmentForm.getSliderValue(1);
          bChannel = adjustmentForm.getSliderValue(2);
          ImageFilters.invert(rChannel == 1,
              gChannel == 1,
              bChannel == 1);
          break;
        case 2: // contrast
          contrastValue = adjustmentForm.getSliderValue(0);
          // The slider's 10 to 100 is divided by 10, so 15 applies a factor of 1.5.
          ImageFilters.contrast(contrastValue / 10.0f);
          break;
        case 3: // brightness
          brightnessValue = adjustmentForm.getSliderValue(0);
          ImageFilters.brightness(brightnessValue);
          break;
        case 4: // sepia
          ImageFilters.sepia();
          break;
        case 5: // posterize
          posterizeLevels = adjustmentForm.getSliderValue(0);
          ImageFilters.posterize(posterizeLevels);
          break;
        case 6: // balance
        	redOffset = adjustmentForm.getSliderValue(0);
        	greenOffset = adjustmentForm.getSliderValue(1);
        	blueOffset = adjustmentForm.getSliderValue(2);
        	ImageFilters.balance(redOffset, greenOffset, blueOffset);
        	break;
        default:
        	break;
      }
      
      System.gc();
      // The title comes from the adjustments menu item for the same index.
      adjustmentForm.setTitle(adjustmentsMenu.getItem(adjustmentType));
      
      return true;
    } catch(OutOfMemoryError e) {
      return false;
    }
  }
  
  private static int brightnessValue, contrastValue, posterizeLevels,
  			 redOffset, greenOffset, blueOffset;
  
  /**
   * Several of these are shared between effects. effectAngle serves emboss, relief and smear;
   * effectRadius serves frosted glass and Gaussian blur; levels serves dither, diffusion and
   * contour; gridScale serves crystallize and contour; colorFlag serves dither and diffusion.
   */
  private static int brushSize, brushSmoothness,
	  		 effectAngle, effectRadius,
	  		 gridSize, gridScale, fadeEdges,
	  		 shapeType, shapeDistance,
	  		 lowerThreshold, upperThreshold,
	  		 colorFlag, levels,
					zoomBlurRadius;
  
	  	/**
	  	 * Rebuilds the effect sliders for effectType from the stored values. Effects with no
	  	 * settings just get an empty slider list.
	  	 */
	  	public static void setupEffect() {
	  		switch(effectType) {
				case 0: // OilPainting
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("brush"), 0, 1, 6, brushSize, 1, true);
					effectForm.addSlider(Labels.translate("smootnes"), 1, 1, 10, brushSmoothness, 1, true);
					break;
				case 1: // EdgeDetect
					effectForm.clearSliders();
					break;
				case 2: // Emboss
					effectForm.clearSliders();
					// Angle runs from 0 to 60 in steps of 10. Relief and smear use the same range
					// and field.
					effectForm.addSlider(Labels.translate("angle"), 0, 0, 60, effectAngle, 10, true);
					break;
				case 3: // frosted Glass
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("radius"), 0, 1, 6, effectRadius, 1, true);
					break;
				case 4: // relief
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("angle"), 0, 0, 60, effectAngle, 10, true);
					break;
				case 5: // Gauss
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("radius"), 0, 1, 6, effectRadius, 1, true);
					break;
				case 6: // crystallize
					effectForm.clearSliders();
					// Grid takes 1 to 4 and scale 3 to 20; fade edges is 0 or 1 and becomes a
					// boolean in applyEffect.
					effectForm.addSlider(Labels.translate("grid"), 0, 1, 4, gridSize, 1, false);
					effectForm.addSlider(Labels.translate("scale"), 1, 3, 20, gridScale, 1, true);
					effectForm.addSlider(Labels.translate("fade_edges"), 2, 0, 1, fadeEdges, 1, false);
					break;
				case 7: // weave
					effectForm.clearSliders();
					break;
				case 8: // smear
					effectForm.clearSliders();
					// Shape takes 0 to 3 and distance 1 to 20. The angle is the one shared with
					// emboss and relief.
					effectForm.addSlider(Labels.translate("shape"), 0, 0, 3, shapeType, 1, false);
					effectForm.addSlider(Labels.translate("distance"), 1, 1, 20, shapeDistance, 1, true);
					effectForm.addSlider(Labels.translate("angle"), 2, 0, 60, effectAngle, 10, true);
					break;
				case 9: // median
					effectForm.clearSliders();
					break;
				case 10: // Chrome
					effectForm.clearSliders();
					break;
				case 11: // threshold
					effectForm.clearSliders();
					// The lower threshold runs from 10 to 120 and the upper from 10 to 250, each
					// in steps of 10. Their relative order is not checked here.
					effectForm.addSlider(Labels.translate("lower_threshold"), 0, 10, 120, lowerThreshold, 10, true);
					effectForm.addSlider(Labels.translate("upper_threshold"), 1, 10, 250, upperThreshold, 10, true);
					break;
				case 12: // solarize
					effectForm.clearSliders();
					break;
				case 13: // dither
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("levels"), 0, 2, 32, levels, 1, true);
					effectForm.addSlider(Labels.translate("color"), 1, 0, 1, colorFlag, 1, false);
					break;
				case 14: // fs dither
					effectForm.clearSliders();
					break;
				case 15: // zoom blur
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("radius"), 0, 10, 100, zoomBlurRadius, 5, true);
					break;
				case 16: // diffusion
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("levels") , 0 , 2, 32, levels, 1, true);
					effectForm.addSlider(Labels.translate("color"), 1, 0, 1, colorFlag, 1, false);
					break;
				case 17: // sharpen
					effectForm.clearSliders();
					break;
				case 18: // contour
					effectForm.clearSliders();
					effectForm.addSlider(Labels.translate("levels"), 0 , 2, 32, levels, 1, true);
					effectForm.addSlider(Labels.translate("scale"), 1, 3, 20, gridScale, 1, true);
					break;
				case 19: // red eye remove
					effectForm.clearSliders();
					// Tolerance and saturation each run from 20 to 100 in steps of 2.
					effectForm.addSlider(Labels.translate("tolerence"), 0, 20, 100, tolerance, 2, true);
					effectForm.addSlider(Labels.translate("saturation"), 1, 20, 100, saturation, 2, true);
					break;
	  		}
	  	}
	  	
	  	public static int effectType;
	  	private static int tolerance, saturation;
	  	private static FilterEngine effectsFilter;
	  	/**
	  	 * Limits processing to the selection, reads the sliders back into the static fields, and
	  	 * runs the filter. Some filters are static calls on FilterEngine; others go through the
	  	 * effectsFilter instance.
	  	 */
	  	public static boolean applyEffect() {
	  		if(effectsFilter == null) {
	  			effectsFilter = new FilterEngine();
	  		}
	  		
	  		try {
	  			PixelBuffer.setRegion(imageCanvas.selMinX, imageCanvas.selMinY,
	  	    		imageCanvas.selMaxX - imageCanvas.selMinX + 1,
	  	    		imageCanvas.selMaxY - imageCanvas.selMinY + 1);
	  			
					switch(effectType) {
						case 0: // OilPainting
							brushSize = effectForm.getSliderValue(0); 
							brushSmoothness = effectForm.getSliderValue(1);
							FilterEngine.oilPaint(brushSize, brushSmoothness);
							break;
						case 1: // EdgeDetect
							FilterEngine.edgeDetect();
							break;
						case 2: // Emboss
							effectAngle = effectForm.getSliderValue(0);
							FilterEngine.emboss(effectAngle);
							break;
						case 3: // frosted Glass
							effectRadius = effectForm.getSliderValue(0);
							FilterEngine.frostedGlass(effectRadius);
							break;
						case 4: // relief
							effectAngle = effectForm.getSliderValue(0);
							FilterEngine.relief(effectAngle);
							break;
						case 5: // Gauss
							effectRadius = effectForm.getSliderValue(0);
							FilterEngine.gaussianBlur(effectRadius);
							break;
						case 6: // crystallize
							gridSize = effectForm.getSliderValue(0);
							gridScale = effectForm.getSliderValue(1);
							fadeEdges = effectForm.getSliderValue(2);
							effectsFilter.crystallize(gridSize, gridScale, fadeEdges == 1);
							break;
						case 7: // weave
							FilterEngine.weave();
							break;
						case 8: // smear
							shapeType = effectForm.getSliderValue(0);
							shapeDistance = effectForm.getSliderValue(1);
							effectAngle = effectForm.getSliderValue(2);
							FilterEngine.smear(shapeType, shapeDistance, effectAngle);
							break;
						case 9: // median
							effectsFilter.median();
							break;
						case 10: // Chrome
							effectsFilter.chrome();
							break;
						case 11: // threshold
							lowerThreshold = effectForm.getSliderValue(0);
							upperThreshold = effectForm.getSliderValue(1);
							FilterEngine.threshold(lowerThreshold, upperThreshold);
							break;
						case 12: // solarize
							effectsFilter.solarize();
							break;
						case 13: // dither
							levels = effectForm.getSliderValue(0);
							colorFlag = effectForm.getSliderValue(1);
							effectsFilter.dither(colorFlag == 1, levels);
							break;
						case 14: // fs dither
							// Floyd-Steinberg dithering uses a fixed palette of opaque black and
							// opaque white, so it has no sliders.
							effectsFilter.floydSteinbergDither(new int[]{0xFF000000, 0xFFFFFFFF});
							break;
						case 15: // zoom blur
							zoomBlurRadius = effectForm.getSliderValue(0);
							FilterEngine.zoomBlur(zoomBlurRadius);
							break;
						case 16: // diffusion
							levels = effectForm.getSliderValue(0);
							colorFlag = effectForm.getSliderValue(1);
							FilterEngine.diffusion(colorFlag == 1, levels);
							break;
						case 17: // sharpen
							FilterEngine.sharpen();
							break;
						case 18: // contour
							levels = effectForm.getSliderValue(0);
							gridScale = effectForm.getSliderValue(1);
							FilterEngine.contour(levels, gridScale);
							break;
						case 19: // red eye remove
							tolerance = effectForm.getSliderValue(0);
							saturation = effectForm.getSliderValue(1);
							effectsFilter.redEyeRemove(tolerance, saturation);
							break;
					}
						
					System.gc();
		      effectForm.setTitle(effectsMenu.getItem(effectType));
					return true;
				} catch(OutOfMemoryError e) {
					// After running out of memory the preview buffer is dropped and collected
					// before false is returned, so the next attempt has room.
					PixelBuffer.previewPixels = null;
					System.gc();
					System.out.println("effect error: " + e);
					return false;
				}
	  	}
    
    private static int cutRotate;
    /**
     * Rotates around the image centre (0.5, 0.5 relative) by slider 0's angle. Slider 1 set to 1
     * selects the cut mode.
     */
    public static boolean applyRotate() {
      try {
      	transformEngine.rotate(rotateForm.getSliderValue(0), 0.5, 0.5, 
      			rotateForm.getSliderValue(1) == 1);
        System.gc();
      } catch(OutOfMemoryError e) {
        return false;
      }
      return true;
    }
    /**
     * UTF-8 text decoded once for the about screen.
     */
    private static final byte[] aboutData = {71, 114, 97, 102, 83, 104, 111, 116, 10, 10, -48, -92, -47, -125, -48, -67, -48, -70, -47, -122, -48, -72, -48, -66, -48, -67, -48, -80, -48, -69, -47, -116, -48, -67, -47, -117, -48, -71, 32, -48, -72, 32, -48, -65, -47, -128, -48, -66, -47, -127, -47, -126, -48, -66, -48, -71, 32, -48, -78, 32, -48, -72, -47, -127, -48, -65, -48, -66, -48, -69, -47, -116, -48, -73, -48, -66, -48, -78, -48, -80, -48, -67, -48, -72, -48, -72, 32, -48, -77, -47, -128, -48, -80, -47, -124, -48, -72, -47, -121, -48, -75, -47, -127, -48, -70, -48, -72, -48, -71, 32, -47, -128, -48, -75, -48, -76, -48, -80, -48, -70, -47, -126, -48, -66, -47, -128, 32, -48, -76, -48, -69, -47, -113, 32, -47, -126, -48, -75, -48, -69, -48, -75, -47, -124, -48, -66, -48, -67, -48, -66, -48, -78, 32, -47, -127, 32, 106, 50, 109, 101, 46, 10, 10, -48, -97, -48, -66, -48, -68, -48, -66, -47, -119, -47, -116, 32, -48, -65, -47, -128, -48, -66, -48, -75, -48, -70, -47, -126, -47, -125, 58, 10, 82, 49, 56, 48, 51, 52, 54, 48, 54, 52, 56, 52, 50, 10, 90, 49, 50, 52, 53, 50, 56, 48, 49, 50, 55, 57, 53, 10, 10, -48, -95, -48, -80, -48, -71, -47, -126, 58, 32, 119, 119, 119, 46, 110, 101, 111, 45, 115, 111, 102, 116, 46, 110, 101, 116, 46, 114, 117, 10, 10, 40, 99, 41, 83, 104, 97, 115, 104, 107, 105, 110, 32, 73, 103, 111, 114, 32, 50, 111, 49, 111};
}
