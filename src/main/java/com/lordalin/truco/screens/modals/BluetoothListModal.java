/*
 * Builds a dimmed, centered scene2d modal that lists Bluetooth devices, adds it to the stage
 * hidden, and registers device-found and discovery-ended callbacks on the shared Bluetooth
 * interface. addPanelList fills the table with a paired-devices header, one row per paired device,
 * then a header for new devices. After that, scan() starts discovery, and each discovered device
 * is appended below that header through addDeviceToTable. Clicking a row hides the modal and hands
 * the device address to the interface. show and close only toggle visibility, while dispose
 * detaches the whole group from the stage.
 */
package com.lordalin.truco.screens.modals;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.InputEvent;
import com.badlogic.gdx.scenes.scene2d.Stage;
import com.badlogic.gdx.scenes.scene2d.Touchable;
import com.badlogic.gdx.scenes.scene2d.ui.Image;
import com.badlogic.gdx.scenes.scene2d.ui.ImageButton;
import com.badlogic.gdx.scenes.scene2d.ui.Label;
import com.badlogic.gdx.scenes.scene2d.ui.ScrollPane;
import com.badlogic.gdx.scenes.scene2d.ui.Table;
import com.badlogic.gdx.scenes.scene2d.ui.TextButton;
import com.badlogic.gdx.scenes.scene2d.utils.ClickListener;
import com.badlogic.gdx.scenes.scene2d.utils.TextureRegionDrawable;
import com.lordalin.truco.model.BluetoothDevice;
import com.lordalin.truco.ui.IBluetooth;
import com.lordalin.truco.utils.AssetsHandler;
import com.lordalin.truco.utils.Callback;
import com.lordalin.truco.utils.LanguagesManager;
import com.lordalin.truco.utils.LogUtil;
import com.lordalin.truco.utils.ScreenManager;
import com.lordalin.truco.utils.Tools;

import java.util.ArrayList;

public class BluetoothListModal {
    private Label.LabelStyle mLblStyle;
    private Label.LabelStyle mLblStyleHeader;

    private Group mModalGroup;
    private Group mModal;

    private Stage mStage;

    private boolean mIsShowing;
    private IBluetooth mBluetoothInterface;
    private TextButton mScanButton;
    private Label mLabelTitle;
    private Table mTable;
    private ScrollPane mPanel;
    public Callback<Object> closeCallback;
    public Callback<Object> clickCallback;

    public BluetoothListModal(Stage s) {
        mStage = s;
        BitmapFont font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");
        mLblStyle = new Label.LabelStyle(font, Color.WHITE);
        mLblStyleHeader = new Label.LabelStyle(font, Color.GRAY);

        mBluetoothInterface = ScreenManager.getBluetooth();
        // Runs for each discovered device; the object must be a BluetoothDevice or the cast
        // throws, and the row is flagged as new so duplicates by name are skipped.
        Callback deviceFoundCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                LogUtil.i("Dispositivos");
                BluetoothDevice device = (BluetoothDevice) obj;
                addDeviceToTable(mPanel.getY(), device, true);
            }
        };

        // Restores the normal title once discovery finishes, undoing the scanning title set in
        // scan().
        Callback discoveryEndedCallback = new Callback<Object>() {
            @Override
            public void onCallback(Object obj) {
                LogUtil.i("Discovery ended.");
                mLabelTitle.setText(LanguagesManager.getInstance().getString("modal_bluetooth_title"));
            }
        };

        mBluetoothInterface.setDeviceFoundCallback(deviceFoundCallback);
        mBluetoothInterface.setDiscoveryEndedCallback(discoveryEndedCallback);

        Image bodyBg = new Image(AssetsHandler.getInstance().findRegion("modal_body"));
        // The modal is shrunk in landscape; posX and posY use the scaled size so the scaled body
        // ends up centered, e.g. stage width 1280, body 800 and factor 0.8 give posX 640 - 320 =
        // 320, spanning 320 to 960.
        float scaleFactor = Tools.isLandscape() ? 0.8f : 1f;

        float posX = (mStage.getWidth() / 2) - ((bodyBg.getWidth() * scaleFactor) / 2);
        float posY = (mStage.getHeight() / 2) - ((bodyBg.getHeight() * scaleFactor) / 2);

        // El mModalGroup contiene solamente el modal y el fondo de sombra (oscuro)
        mModal = new Group();
        mModal.setPosition(posX, posY);
        mModal.setWidth(bodyBg.getWidth());
        mModal.setHeight(bodyBg.getHeight());

        mModalGroup = new Group();
        OverlayerActor overlayerActor = new OverlayerActor(0, 0, mStage.getWidth(), mStage.getHeight(), new Color(0, 0, 0, 0.5f));

        BitmapFont fontTitle = AssetsHandler.getInstance().findBitmapFont("menu_font_large");

        Label.LabelStyle lblStyle = new Label.LabelStyle(fontTitle, Color.WHITE);

        mLabelTitle = new Label(LanguagesManager.getInstance().getString("modal_bluetooth_title"), lblStyle);
        // 1 = centrado
        mLabelTitle.setAlignment(1);
        // The label spans the full modal height starting at height/2 - 80px, so its centered text
        // sits 80px below the modal top.
        mLabelTitle.setBounds(0, (mModal.getHeight() / 2 - Tools.getScreenPixels(80)), mModal.getWidth(), mModal.getHeight());
        mLabelTitle.setWrap(true);

        TextButton.TextButtonStyle btnStyle = new TextButton.TextButtonStyle();
        btnStyle.up = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button"));
        btnStyle.down = new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("modal_button_over"));
        btnStyle.font = AssetsHandler.getInstance().findBitmapFont("yanone_bold_55");

        mScanButton = new TextButton(LanguagesManager.getInstance().getString("scan"), btnStyle);
        mScanButton.setPosition(mModal.getWidth() / 2 - mScanButton.getWidth() / 2, Tools.getScreenPixels(65));
        mScanButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                scan();
            }
        });

        // This later position overrides the centered one above, putting scan on the left edge
        // opposite cancel.
        mScanButton.setPosition(Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        TextButton cancelButton = new TextButton(LanguagesManager.getInstance().getString("cancel"), btnStyle);
        cancelButton.setPosition(mModal.getWidth() / 2 - mScanButton.getWidth() / 2, Tools.getScreenPixels(65));
        cancelButton.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Without a close callback the modal just hides itself and leaves any running scan
                // alone; with one, the scan is cancelled and hiding is left to the callback.
                if (closeCallback == null) {
                    close();
                } else {
                    mBluetoothInterface.cancelScanDevices();
                    closeCallback.onCallback(null);
                }
            }
        });
        // Final cancel position: right-aligned with the same 65px margin, overriding the centered
        // position set earlier.
        cancelButton.setPosition((mModal.getWidth() - cancelButton.getWidth()) - Tools.getScreenPixels(65), Tools.getScreenPixels(65));

        // El Panel para los dispositivos

        mTable = new Table();

        // Low-density screens use the default ScrollPane look; others get the style from Tools.
        if (Tools.isLowDensity()) {
            mPanel = new ScrollPane(mTable);
        } else {
            mPanel = new ScrollPane(mTable, Tools.getScrollPane());
        }

        // Only vertical scrolling is allowed, since rows are sized to the modal width.
        mPanel.setScrollingDisabled(true, false);
        mPanel.setFadeScrollBars(true);
        // The list sits 230px above the modal bottom, clearing the buttons, and its top ends 140px
        // below the modal top, clearing the title.
        mPanel.setBounds(Tools.getScreenPixels(25), Tools.getScreenPixels(230), mModal.getWidth() - Tools.getScreenPixels(50), mModal.getHeight() - Tools.getScreenPixels(370));

        mModal.addActor(bodyBg);
        mModal.addActor(mLabelTitle);
        mModal.addActor(cancelButton);
        mModal.addActor(mScanButton);
        mModal.addActor(mPanel);

        // Scaling uses the group's origin, which is its lower-left corner, matching the
        // scaled-size centering in posX and posY.
        mModal.setScale(scaleFactor);

        mModalGroup.addActor(overlayerActor);
        mModalGroup.addActor(mModal);
        mModalGroup.setVisible(false);
        mModalGroup.setName("bluetooth_modal");

        mIsShowing = false;

        mStage.addActor(mModalGroup);
    }

    /**
     * Paired devices must be added before the new-devices header, so rows from later scans land
     * under that header.
     */
    public void addPanelList() {
        addPairedDevices();

        Label label = new Label(LanguagesManager.getInstance().getString("modal_bluetooth_body_new"), mLblStyleHeader);
        label.setPosition(0, label.getHeight() / 2);
        mTable.add(label).padBottom(Tools.getScreenPixels(5));
        mTable.row();
    }

    protected void scan() {
        mBluetoothInterface.scanDevices();
        mLabelTitle.setText(LanguagesManager.getInstance().getString("modal_bluetooth_title_scanning"));
    }

    /**
     * yBound starts one header height below the panel's y and is lowered by each added row's
     * height.
     */
    private void addPairedDevices() {
        Label label = new Label(LanguagesManager.getInstance().getString("modal_bluetooth_body_paired"), mLblStyleHeader);
        label.setPosition(0, label.getHeight() / 2);

        mTable.add(label).padBottom(Tools.getScreenPixels(5));
        mTable.row();

        float yBound = mPanel.getY() - label.getHeight();

        ArrayList<BluetoothDevice> pairedDevices = mBluetoothInterface.getPairedDevices();
        // An empty list adds only the header; the list itself must not be null.
        if (!pairedDevices.isEmpty()) {
            for (BluetoothDevice device : pairedDevices) {
                yBound = addDeviceToTable(yBound, device, false);
            }
        }
    }

    /**
     * Returns the y for the next row, or 0 when a new-device row with the same name already exists
     * anywhere in the stage.
     */
    private float addDeviceToTable(float yBound, final BluetoothDevice device, boolean isNew) {
        // Only rows created with isNew get a name, so paired rows never match here and a scanned
        // device with a paired device's name is still listed.
        Group tmpG = (Group) mStage.getRoot().findActor("new_device_" + device.name);

        // Si ya existe el device en la lista, no lo agregamos nuevamente
        if (tmpG != null) {
            LogUtil.i("Device already exists. Exit.");
            return 0f;
        }

        String regionTextName = isNew ? "device_bar_new" : "device_bar";
        ImageButton button = new ImageButton(new TextureRegionDrawable(AssetsHandler.getInstance().findRegion(regionTextName)),
                new TextureRegionDrawable(AssetsHandler.getInstance().findRegion("device_bar_over")));

        button.setPosition(mModal.getWidth() / 2 - button.getWidth() / 2, 0f);
        button.addListener(new ClickListener() {
            @Override
            public void clicked(InputEvent event, float x, float y) {
                // Hides the modal before reporting the chosen address, so the interface's reaction
                // happens with the list already hidden.
                close();
                mBluetoothInterface.doDeviceClicked(device.address);
            }
        });

        Label l = new Label(device.name, mLblStyle);
        // 1 = centrado
        l.setAlignment(1);
        l.setBounds(Tools.getScreenPixels(20), 0, mModal.getWidth() - Tools.getScreenPixels(40), button.getHeight());
        l.setWrap(true);
        // The label lies on top of the button; disabling touch on it lets clicks reach the button
        // underneath.
        l.setTouchable(Touchable.disabled);

        Group g = new Group();
        // The group itself ignores touches and only passes them to its children, so the button
        // alone handles clicks.
        g.setTouchable(Touchable.childrenOnly);
        g.setHeight(button.getHeight());
        g.addActor(button);
        g.addActor(l);
        g.setBounds(0f, yBound, mModal.getWidth(), button.getHeight());

        // Si es un dispositivo agregado nuevo, es porque se hizo un scan y encontro dispositivos
        // Les agregamos un ID para que al momento de agregar un nuevo dispositivo podamos
        // preguntar si ese dispositivo es ya existente en la lista o es uno nuevo
        if (isNew) {
            g.setName("new_device_" + device.name);
        }

        mTable.add(g).padBottom(Tools.getScreenPixels(10));
        mTable.row();

        // Valor para el proximo Y
        yBound = yBound - g.getHeight();

        // Actualizamos el panel a medida que se van agregando los dispositivos
        mPanel.validate();
        mPanel.setScrollPercentY(1f);

        return yBound;
    }

    public void show() {
        mModalGroup.setVisible(true);
        // mIsShowing mirrors the group's visibility and is only changed here and in close().
        mIsShowing = true;
    }

    public void close() {
        mIsShowing = false;
        mModalGroup.setVisible(false);
    }

    public void dispose() {
        // Removes the modal and its overlay from the stage, while the callbacks stay registered on
        // the interface.
        mModalGroup.remove();
    }

    public boolean isShowing() {
        return mIsShowing;
    }
}
