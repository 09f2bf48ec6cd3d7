<%@ page session="false" %>document.addEventListener('DOMContentLoaded', function () {
   var links = document.querySelectorAll('a.drop');
   for (var i = 0; i < links.length; i++) {
      links[i].addEventListener('click', function (event) {
         if (!confirm('Drop database ' + this.getAttribute('data-name') + '?')) {
            event.preventDefault();
         }
      });
   }
});
