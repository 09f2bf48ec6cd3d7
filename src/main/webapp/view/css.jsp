<%@ page session="false" %>body {
   font-family: sans-serif;
   margin: 2em;
}
table.list td {
   padding: 0.2em 1em 0.2em 0;
}
a.drop {
   color: #b00;
}
