/*
 * Parses a list of themes and a list of buttons, each with an id and a name, from the base
 * parser's callbacks. onResourceOpened appends an empty entry when a themes or buttons group
 * opens, and onText fills the newest one. getThemeName and getButtonName then map an id given as
 * text to its name, and clear empties both lists for a fresh parse.
 */
package app.config;

import app.base.PalletXmlParser;

import java.util.ArrayList;

/**
 * <p>アプリ画面のテーマとボタンの一覧
 */
public class ThemeCatalog extends PalletXmlParser {

    public ThemeCatalog(){

    }
    public String baseDataName="BaseData";

    private class Theme{
        private int id;
        private String name;

        private void setId(int id) {
            this.id = id;
        }

        private void setName(String name) {
            this.name = name;
        }
        public int getId(){
            return this.id;
        }

    }



    private class Button2{
        private int id;
        private String name;

        private void setId(int id) {
            this.id = id;
        }

        private void setName(String name) {
            this.name = name;
        }
    }

    private ArrayList<Theme> themes =new ArrayList<ThemeCatalog.Theme>();
    private ArrayList<Button2> buttons =new ArrayList<ThemeCatalog.Button2>();

    @Override
    protected void onText(String fullPath, String elementName, String value)
    {
        try {
            if(fullPath.equals("themes")) {
                // Values that arrive before any themes group has opened are dropped. A non-numeric
                // id is caught below and leaves the id at its default of 0.
                if (themes.size() <= 0) return;

                Theme theme = themes.get(themes.size()-1);
                if(elementName.equals("id")) {
                    Integer intvalue = Integer.valueOf(value);
                    theme.setId(intvalue);
                }else if(elementName.equals("name")) {
                    theme.setName(value);
                }
            }else if(fullPath.equals("buttons")) {
                if (buttons.size() <= 0) return;
                Button2 button = buttons.get(buttons.size()-1);
                if(elementName.equals("id")) {
                    Integer intvalue = Integer.valueOf(value);
                    button.setId(intvalue);
                }else if(elementName.equals("name")) {
                    button.setName(value);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    protected void onResourceOpened(String groupName)
    {
        if( groupName.equals("themes") ){
            themes.add(new Theme());
        }else if( groupName.equals("buttons") ){
            buttons.add(new Button2());
        }
    }

    /**
     * Scans every button without stopping, so with duplicate ids the last match wins, and an
     * unknown id gives an empty string. Unlike getThemeName, null, empty or non-numeric input
     * throws NumberFormatException.
     */
    public String getButtonName(String input){
        int id = Integer.valueOf(input);
        String name="";
        for(Button2 b: buttons){
            if(b.id==id){
                name = b.name;
            }
        }
        return name;
    }

    public String getThemeName(String input){
        String name="";
        // Null or empty input returns an empty string before parsing, but non-numeric text still
        // throws NumberFormatException.
        if(input==null || input.equals("")){
            return name;
        }
        int id = Integer.valueOf(input);

        for(Theme t: themes){
            if(t.getId()==id){
                name = t.name;
            }
        }
        return name;
    }
    public void clear(){
        if (themes != null) {
            themes.clear();
            themes = null;
        }
        themes = new ArrayList<Theme>();
        if (buttons != null) {
            buttons.clear();
            buttons = null;
        }
        buttons = new ArrayList<Button2>();
    }
}
