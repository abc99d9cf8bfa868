// Orders: shows a short list of work orders.
var orders = [
  {id: "WO-1001", status: "Open"},
  {id: "WO-1002", status: "In progress"},
  {id: "WO-1003", status: "Done"}
];
document.addEventListener("DOMContentLoaded", function () {
  var list = document.getElementById("orders");
  orders.forEach(function (o) {
    var li = document.createElement("li");
    li.textContent = o.id + " - " + o.status;
    list.appendChild(li);
  });
});
