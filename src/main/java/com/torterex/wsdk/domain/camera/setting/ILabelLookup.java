package com.torterex.wsdk.domain.camera.setting;

/**
 * Labels for setting and option keys; null means "keep the camera's own name".
 */
public interface ILabelLookup {

    ILabelLookup EMPTY = new ILabelLookup() {
        @Override
        public String getLabel(String key) {
            return null;
        }

        @Override
        public String getOptionLabel(String optionKey) {
            return null;
        }
    };

    String getLabel(String key);

    String getOptionLabel(String optionKey);
}
